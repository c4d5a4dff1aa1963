/*
 * Adapter that lists friend entries held as JSONObjects, each in an item_friend_grid cell. Data is
 * appended through setDataSet and cleared by removeAll; the caller must notify the RecyclerView
 * after either, because neither does so itself. Bound holders display "login" and "inv_code", and
 * they pass taps and long presses, by position, to a listener that is static and so shared across
 * instances.
 */
package mine;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cyralin.base2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CustomHandleJson;

public class AdaFriends3 extends RecyclerView.Adapter<AdaFriends3.ViewHolder> {
    private static final String LOG_TAG = AdaFriends3.class.getName();
    private List<JSONObject> mList = new ArrayList<>();
    /**
     * Static, so every instance of this adapter shares it: the most recent setItemClickListener
     * call replaces the listener for all of them, and the static ViewHolder can read it.
     */
    private static ItemClickListener mListener;

    public static interface ItemClickListener {
        void onItemClick(int position);

        void onItemLockClick(int position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }


    /**
     * Nothing is kept from the context; cells are inflated with the parent's context.
     */
    public AdaFriends3(Context context) {
    }

    /**
     * Appends rather than replaces, so use removeAll first when loading a new list. An index whose
     * array.get throws JSONException is skipped after its stack trace is printed, so the positions
     * that follow move down by one.
     */
    public void setDataSet(JSONArray array) {
        for( int i = 0; i < array.length(); i++) {
            try {
                mList.add( (JSONObject) array.get(i) );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeAll() {
        mList.clear();
    }

    @Override
    public AdaFriends3.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_grid, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(AdaFriends3.ViewHolder holder, int i) {
        JSONObject object = mList.get(i);
        holder.setItemView(object);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Safe lookup by position: anything below 0 or at or beyond the size yields null instead of an
     * exception.
     */
    public JSONObject getItem(int position) {
        return (position < 0 || position >= mList.size()) ? null : mList.get(position);
    }

    // Define a ViewHolder for Recyclerview items
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView friendName, invCode;

        public ViewHolder(View itemView) {
            super(itemView);
            friendName = (TextView) itemView.findViewById(R.id.item_friend_name);
            invCode = (TextView) itemView.findViewById(R.id.item_friend_invcode);

            // set onItemClickLister to itemview
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onItemClick( getPosition() );
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(mListener != null)
                        mListener.onItemLockClick( getPosition() );
                    // Consumed, so on release the ordinary click listener does not run as well.
                    return true;
                }
            });
        }

        /**
         * Invoked on each bind, so a recycled holder takes the new object's login and code.
         */
        public void setItemView(JSONObject object ) {
            String login = CustomHandleJson.getJsonString( object, "login", LOG_TAG);
            String inv_code = CustomHandleJson.getJsonString(object, "inv_code", LOG_TAG );

            friendName.setText("名字 " + login );
            invCode.setText("邀请码 " + inv_code);
        }
    }
}
