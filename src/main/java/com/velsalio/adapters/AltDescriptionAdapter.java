/*
 * Array adapter that shows each DescriptionItem's alternate description in a TextView with id
 * desc. The spinner's selected view and its dropdown rows are built the same way.
 */
package com.velsalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allmodulelib.model.DescriptionItem;
import com.velsalio.R;

import java.util.ArrayList;

public class AltDescriptionAdapter extends ArrayAdapter<DescriptionItem> {
    /**
     * The same list handed to the superclass; rows read from it by position.
     */
    ArrayList<DescriptionItem> items;
    int layoutRes;

    public AltDescriptionAdapter(Context ctx, int layoutResourceId,
                                 ArrayList<DescriptionItem> objects) {
        super(ctx, layoutResourceId, objects);
        items = objects;
        layoutRes = layoutResourceId;
    }

    static class AltDescriptionViewHolder {
        TextView desc;
    }

    /**
     * Inflates a new row from layoutRes on every call rather than reusing convertView. It sets the
     * desc TextView to getAltDescription of the item at position. layoutRes must contain a
     * TextView with id desc, and position must be within items.
     */
    public View getRowView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(layoutRes, parent, false);
        final AltDescriptionAdapter.AltDescriptionViewHolder holder = new AltDescriptionAdapter.AltDescriptionViewHolder();
        holder.desc = (TextView) view.findViewById(R.id.desc);
        DescriptionItem description = items.get(position);
        holder.desc.setText(description.getAltDescription());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }
}
