/*
 * Holds the fixed addresses of static HTML pages on the app server as public constants.
 */
package selvimex;

/**
 * a utility to group all of the URLs
 */
public class HtmlUrl {

    /**
     * Each constant is a complete absolute address, not a path to be joined with a host.
     */
    public static final String RENTFLOW = "http://www.appserver.example/html/appverone/rentflow/index.html";
    public static final String RENTERDOC = "http://www.appserver.example/html/appverone/renterdoc/index.html";
    public static final String INSURANCE = "http://www.appserver.example/html/appverone/insurance/index.html";
    public static final String ABOUTUS = "http://www.appserver.example/html/appverone/aboutus/index.html";
    public static final String SERVICE_PROTOCOL = "http://www.appserver.example/html/app/serprotocol/index.html";
}
