/*
 * Shows CartSummary entries as rows with each entry's code, colored and given a checked or
 * unchecked icon by its selected flag, and reuses row views through a ViewHolder kept in the row's
 * tag. The activity supplies the inflater, the colors and the Glide request scope, and the
 * typeface is applied to each row's text.
 */
package com.app.zipin.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.dao.CartSummary;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {
    Activity activity;
    Context context;
    /**
     * Held by reference rather than copied, and must not be null because getCount calls size() on
     * it.
     */
    ArrayList<CartSummary> items;
    Typeface typeface;

    public FilterAdapter(Context context, Activity activity, ArrayList<CartSummary> items, Typeface typeface) {
        this.activity = activity;
        this.context = context;
        this.items = items;
        this.typeface = typeface;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the CartSummary, so callers must index items
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // two child views are looked up once and kept in a ViewHolder tag; recycled rows reuse
        // that holder.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.mylist_view, parent, false);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.tv_searchTech);
            holder.arrow = (ImageView)convertView.findViewById(R.id.imageFirstArrow);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the color and the icon, so a recycled row never keeps the previous
        // entry's selected look.
        if(items.get(position).isSelected()) {

            holder.title.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            Glide.with(activity).load(R.drawable.checked_check).placeholder(R.drawable.unchecked_check).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.arrow);
        }
        else{
            holder.title.setTextColor(activity.getResources().getColor(R.color.black));
            Glide.with(activity).load(R.drawable.unchecked_check).placeholder(R.drawable.unchecked_check).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.arrow);
        }
        holder.title.setText(items.get(position).getCode());
        holder.title.setTypeface(typeface);

        return convertView;
    }

    class ViewHolder {
        TextView title;
        ImageView arrow;

    }
}
