package selvimex;

/**
 * Title and address of a page that ActWebPage shows.
 */
public class HtmlBody {
    private String mTitle;
    private String mUrl;

    public HtmlBody(String title, String url) {
        mTitle = title;
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
