/*
 * Supplies icons for a domain spinner. Rows 0 to 3 get the ic_com, ic_cn, ic_in and ic_eu
 * drawables by position alone, whatever the list holds at that position. The closed spinner view
 * is always tinted green. A drop-down row is tinted only when its list entry equals the stored
 * domain, which setDomain replaces. The list order must therefore match the drawable order for the
 * tint to land on the matching icon.
 */
package com.talrazo.android.agent;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageListAdapter extends ArrayAdapter {
    Context context;
    private String domain;
    /**
     * Same list handed to the superclass, so getCount follows it, and getDropDownView reads the
     * entry at each position to decide the tint.
     */
    private ArrayList<String> domains;

    public static class ViewHolder {
        ImageView domainImage;
    }

    ImageListAdapter(Context context, String domain, int resource, ArrayList<String> domains) {
        super(context, resource, domains);
        this.context = context;
        this.domain = domain;
        this.domains = domains;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is never reused, so each
        // closed-spinner view starts from the layout's defaults.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_imageview, null);
        ImageView domainIcon = v.findViewById(R.id.domain_image);
        // Positions past 3 keep whatever image the layout itself sets.
        if (position == 0) {
            domainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_com));
        } else if (position == 1) {
            domainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cn));
        } else if (position == 2) {
            domainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_in));
        } else if (position == 3) {
            domainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_eu));
        }
        // Unlike the drop-down rows, the closed view is tinted green whatever the stored domain
        // is, and it also gets the round background.
        domainIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP));
        domainIcon.setBackground(context.getResources().getDrawable(R.drawable.round_bg));
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Only newly inflated rows get a holder. A recycled convertView is assumed to come from
        // this method, so it already carries a ViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_spinner_imageview, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.domainImage = convertView.findViewById(R.id.domain_image);
            convertView.setTag(viewHolder);
        }

        v = convertView;
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (position == 0) {
            holder.domainImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_com));
        } else if (position == 1) {
            holder.domainImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cn));
        } else if (position == 2) {
            holder.domainImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_in));
        } else if (position == 3) {
            holder.domainImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_eu));
        }

        // A row is tinted green only when its entry equals the stored domain. A null or empty
        // domain skips tinting. A recycled row loses the tint of its earlier position first.
        holder.domainImage.clearColorFilter();
        if (domain != null && !domain.equals("")) {
            if (domains.get(position).equals(domain)) {
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                holder.domainImage.setColorFilter(colorFilter);
            }
        }

        return v;
    }

    /**
     * Takes effect the next time drop-down rows are drawn; this method does not ask the adapter to
     * refresh.
     */
    void setDomain(String domain) {
        this.domain = domain;
    }
}
