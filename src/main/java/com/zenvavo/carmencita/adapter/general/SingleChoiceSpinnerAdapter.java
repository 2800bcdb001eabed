/*
 * Spinner adapter over a list of label/value pairs. The pair's String is shown both in the closed
 * spinner and in the dropdown, and callers read the value of type T through getItem. setData swaps
 * in a new list and notifies observers so the spinner redraws. Item ids are just the positions.
 */
package com.zenvavo.carmencita.adapter.general;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenvavo.util.Util;

import java.util.List;

public class SingleChoiceSpinnerAdapter<T> extends BaseAdapter implements SpinnerAdapter
{
    /**
     * Stays null until setData is called.
     */
    protected List<Pair<String, T>> _optionList;

    @Override
    public Pair<String, T> getItem(int position)
    {
        return _optionList.get(position);
    }

    @Override
    public int getCount()
    {
        return Util.sizeOf(_optionList);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        TextView tv;

        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        Pair<String, T> selectItem = this.getItem(position);

        tv = row.findViewById(android.R.id.text1);
        tv.setText(selectItem.first);
        // Dropdown rows are allowed to wrap so long labels show in full. The closed view in
        // getView does not change this.
        tv.setSingleLine(false);

        return row;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        Pair<String, T> selectItem = this.getItem(position);

        TextView tv = row.findViewById(android.R.id.text1);
        tv.setText(selectItem.first);

        return row;
    }

    public void setData(List<Pair<String, T>> list)
    {
        this._optionList = list;

        // Without this notification an attached spinner keeps showing the rows of the previous
        // list.
        notifyDataSetChanged();
    }
}
