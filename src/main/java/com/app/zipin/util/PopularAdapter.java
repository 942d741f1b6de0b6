/*
 * Adapter that lists category options by display name, one popular_view row each, with the row's
 * search icon hidden. The list passed to the constructor is the only data source: getCount reads
 * its size on each call, and getView reads the option at the row position. getItem and getItemId
 * both return the position itself, so callers map a clicked row back through their own list.
 */
package com.app.zipin.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.dao.CategorySection;
import com.app.zipin.data2.Product;

import java.util.ArrayList;

public class PopularAdapter extends BaseAdapter implements ProductAdapter {

    ArrayList<CategorySection.CategoryGroup.CategoryOption> products;
    ListingType sortOrder;
    Context context;

    public PopularAdapter(ArrayList<CategorySection.CategoryGroup.CategoryOption> products){
        this.products = products;
        this.sortOrder = ListingType.POPULAR;
    }

    /**
     * Must be set before any row is drawn, since getView inflates the row layout through this
     * context.
     */
    public void setContext(Context context){
        this.context= context;
    }

    @Override
    public void setProducts(ArrayList<Product> products) {

    }

    @Override
    public void onRangeChanged(int start, int end) {

    }

    @Override
    public void onLoaded() {

    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view=null;
        ViewHolder holder;
        // a new row view is always inflated; convertView is not reused
        if (view==null) {
            view= LayoutInflater.from(context).inflate(R.layout.popular_view,null);
            holder=new ViewHolder();
            holder.label= (TextView) view.findViewById(R.id.tv_searchTech);
            holder.arrow= (ImageView) view.findViewById(R.id.imageFirstArrow);
            holder.searchIcon= (ImageView) view.findViewById(R.id.search_icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The arrow view is looked up but left as the layout defines it; only the label text and
        // search icon change per row.
        holder.label.setText(products.get(position).getDisplayName());
        holder.searchIcon.setVisibility(View.GONE);
        return view;
    }

    class ViewHolder {
        TextView label;
        ImageView arrow;
        ImageView searchIcon;
    }
}
