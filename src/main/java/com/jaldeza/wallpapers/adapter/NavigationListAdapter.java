/*
 * Feeds an expandable navigation list. Its groups are the given titles, and its children are the
 * categories looked up in the map under each group's title. Group rows pick an icon by matching
 * the exact title text, and only the "Categories" group shows an arrow, flipped when expanded.
 * Every child row shows the same icon with its category name.
 */
package com.jaldeza.wallpapers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldeza.wallpapers.R;
import com.jaldeza.wallpapers.modal.Categories;

import java.util.HashMap;
import java.util.List;

public class NavigationListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groupTitles;
    /**
     * Every title in groupTitles needs an entry here, even an empty list, because getChild and
     * getChildrenCount use the looked-up list directly and would throw on a missing one.
     */
    private HashMap<String, List<Categories>> childrenMap;

    public NavigationListAdapter(Context context, List<String> groupTitles, HashMap<String, List<Categories>> childrenMap) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.childrenMap = childrenMap;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenMap.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child and group ids are plain positions and hasStableIds reports false, so ids do not
        // follow items across data changes.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Categories category = (Categories) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView is reused as it is, and its text and icon are set again below
            // on every call.
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView lblListItem = (TextView) convertView.findViewById(R.id.lblListItem);
        ImageView imageViewCategoryIcon = (ImageView) convertView.findViewById(R.id.imageViewCategoryChild);
        imageViewCategoryIcon.setImageResource(R.mipmap.ic_nature_black);
        lblListItem.setText(category.getCategory_name());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenMap.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        ImageView imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewArrow);
        lblListHeader.setText(headerTitle);
        imageViewArrow.setVisibility(View.INVISIBLE);
        // Titles are compared as exact English text, so a renamed or translated title matches no
        // branch and gets no icon set here.
        if (lblListHeader.getText().equals("Popular")) {
            imageView.setImageResource(R.mipmap.naviagation_black);
        } else if (lblListHeader.getText().equals("My Uploads")) {
            imageView.setImageResource(R.mipmap.uploaded_wallpapers_black);
        } else if (lblListHeader.getText().equals("Categories")) {
            imageView.setImageResource(R.mipmap.categories_icon_black);
            imageViewArrow.setVisibility(View.VISIBLE);
            // A scaleY of -1 flips the same arrow image to point the other way while the group is
            // open. It is set back to 1 when closed because the view may be reused.
            if (isExpanded) {
                imageViewArrow.setScaleY(-1);// This will invert the image...
            } else {
                imageViewArrow.setScaleY(1);
            }
        } else if (lblListHeader.getText().equals("Settings")) {
            imageView.setImageResource(R.mipmap.ic_settings);
        } else if (lblListHeader.getText().equals("Rate")) {
            imageView.setImageResource(R.mipmap.ic_rate);
        } else if (lblListHeader.getText().equals("Sign Out") || lblListHeader.getText().equals("Sign In")) {
            imageView.setImageResource(R.mipmap.ic_account);
        }
        return convertView;
    }
}
