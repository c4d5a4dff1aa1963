/*
 * Holds one tree entry and a JSON object passed at construction. Its id, parent id and label
 * fields are tagged with this package's runtime field annotations, so reflection can find them.
 */
package mine.tree.bean;

import org.json.JSONObject;

public class FileBean
{

    @TreeNodeId
    private int _id;
    @TreeNodePid
    private int parentId;
    @TreeNodeLabel
    private String name;
    private long length;
    private String desc;

    private JSONObject jsonObject;

    public FileBean(int _id, int parentId, String name,JSONObject object)
    {
        this._id = _id;
        this.parentId = parentId;
        this.name = name;
        this.jsonObject = object;
    }

}
