/*
 * Shows a list of libraries in a RecyclerView, one row per map holding library_name,
 * library_description and library_url, each row with a gray GitHub icon. Tapping a row opens that
 * library's URL in a browser, while the drag and swipe callbacks of ItemTouchHelperAdapter do
 * nothing.
 */
package ru.telroria.currency;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.view.BezelImageView;

import java.util.ArrayList;
import java.util.Map;

public class LibraryListRecyclerViewAdapter extends RecyclerView.Adapter<LibraryListRecyclerViewAdapter.ViewHolder> implements ItemTouchHelperAdapter{

    /**
     * Rows are read from this list by position; the constructor keeps the empty list when given
     * null, so getItemCount is then 0.
     */
    ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    Context context;
    private ClickListener clickListener;

    public void SetClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public LibraryListRecyclerViewAdapter(Context context,ArrayList<Map<String, Object>> data){
        if (data!=null)
        {
            this.data = data;
        }
        this.context=context;
    }

    public interface ClickListener {
        public void itemClicked(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows reuse the list_item_notification_history layout, and ViewHolder looks up its image
        // and two text views in it by id.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_history, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView header;
        private TextView footer;
        private BezelImageView avatar;
        public ViewHolder(View view){
            super(view);
            avatar=(BezelImageView)view.findViewById(R.id.imageView1);
            header=(TextView) view.findViewById(R.id.textListView1);
            footer=(TextView) view.findViewById(R.id.textListView2);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The browser is opened only when a ClickListener has been set; getLayoutPosition
            // selects the map, whose library_url value must be non-null and parse as a URI.
            if (clickListener != null) {
                int position = getLayoutPosition();
                Map<String, Object> val=data.get(position);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(val.get("library_url").toString()));
                context.startActivity(browserIntent);
            }
        }
    }

    @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Each map must hold non-null library_name and library_description values, otherwise
            // toString throws NullPointerException.
            Map<String, Object> val=data.get(position);
            holder.header.setText(val.get("library_name").toString());
            holder.footer.setText(val.get("library_description").toString());
            holder.avatar.setBackgroundDrawable(new IconicsDrawable(context, FontAwesome.Icon.faw_github).color(Color.GRAY).paddingRes(R.dimen.list_icon_padding));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so ids change whenever rows shift.
        return position;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false reports that no move took place, so rows cannot be reordered by
        // dragging.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    }

}
