/*
 * Binds a list of ItemCountry entries to list rows, showing each entry's name, a speed icon picked
 * from its speed value, and a flag image that Glide loads from the app's assets using the name as
 * the file name. Rows are reused: a ViewHolder keeps the three child views in the row's tag, so
 * recycled rows skip the view lookups.
 */
package com.proxy.fastvpn.supervpn.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.proxy.fastvpn.supervpn.R;
import com.proxy.fastvpn.supervpn.item.ItemCountry;

import java.util.List;

public class AdapterCountry extends ArrayAdapter<ItemCountry> {

    public AdapterCountry(Context context, int resource, List<ItemCountry> objects) {
        super(context, resource, objects);

    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // children are looked up once and stored in its tag; otherwise the holder saved by an
        // earlier inflate is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_country, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imCountry = convertView.findViewById(R.id.im_flag_item);
            viewHolder.imSpeed = convertView.findViewById(R.id.im_speed_item);
            viewHolder.tvCountry = convertView.findViewById(R.id.tv_country_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ItemCountry itemCountry = getItem(position);

        if (itemCountry != null) {
            viewHolder.tvCountry.setText(itemCountry.getName());
            // Speeds 1, 2 and 3 each get their own icon; any other value, such as 0, 5 or a
            // negative number, falls through to the fourth icon.
            switch (itemCountry.getSpeed()) {
                case 1:
                    viewHolder.imSpeed.setImageResource(R.drawable.lv_1);
                    break;

                case 2:
                    viewHolder.imSpeed.setImageResource(R.drawable.lv_2);
                    break;

                case 3:
                    viewHolder.imSpeed.setImageResource(R.drawable.lv_3);
                    break;

                default:
                    viewHolder.imSpeed.setImageResource(R.drawable.lv_4);
                    break;

            }

            //flag country
            Glide.with(getContext()).load("file:///android_asset/flags/" + itemCountry.getName() + ".png").into(viewHolder.imCountry);

        }


        // A recycled row is returned as given, so its tag still holds the ViewHolder set when it
        // was first inflated.
        return convertView;
    }

    private class ViewHolder {
        ImageView imCountry;
        TextView tvCountry;
        ImageView imSpeed;

    }
}
