/*
 * Renders a list of wireless networks, one sub_network row per map, each holding an SSID, an
 * optional status, a security mode and an icon resource id. Each row's background is chosen from
 * its position so that the rows together look like one rounded block.
 */
package com.zendavel.qsync.TOGODrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsync.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BridgeAdapter extends BaseAdapter {
    private Activity activity;
    public ArrayList<HashMap<String, Object>> list;
    /**
     * Static and so shared by every instance. Each constructor replaces it.
     */
    private static LayoutInflater inflater=null;

    public BridgeAdapter(Activity activity, ArrayList<HashMap<String,Object>> arrayList) {
        this.activity = activity;
        list = arrayList;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    public View getView(int i, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled convertView is reused, so every field below is set on each call, including
        // visibility and the empty status.
        if(convertView==null)
            vi = inflater.inflate(R.layout.sub_network, null);

        HashMap<String, Object> hashmap = list.get(i);

        int list_size = list.size();
        // A single row gets all corners rounded. Otherwise the first row is rounded on top, the
        // last on the bottom, and the rest not at all. For example, with 3 rows: 0 top, 1 none, 2
        // bottom.
        if( list_size == 1 ) {
            vi.setBackgroundResource(R.drawable.rounded_corners_shape);
        } else {
            int currentPosition = i;
            if (currentPosition == 0) {
                vi.setBackgroundResource(R.drawable.rounded_corners_shape_top);
            } else if (currentPosition == list_size - 1) {
                vi.setBackgroundResource(R.drawable.rounded_corners_shape_bottom);
            } else {
                vi.setBackgroundResource(R.drawable.rounded_corners_shape_none);
            }
        }

        TextView wifi = (TextView)vi.findViewById(R.id.br_txt_wifi);
        // "wisp_ssid" and "wisp_security_mode" must be present, since toString is called on them
        // directly.
        wifi.setText(hashmap.get("wisp_ssid").toString());
        wifi.setFocusable(false);

        TextView status = (TextView)vi.findViewById(R.id.br_txt_status);
        // The status key is optional. Without it the text is cleared, so a recycled row does not
        // keep another network's status.
        if(hashmap.containsKey("wisp_status")) {
            status.setText(hashmap.get("wisp_status").toString());
        } else {
            status.setText("");
        }

        ImageView img_locked = (ImageView)vi.findViewById(R.id.img_locked);
        img_locked.setFocusable(false);
        img_locked.setImageResource(R.drawable.m_a_internet_connection_securitykey);
        // The lock is hidden only for exactly "NONE", compared case-sensitively. Any other mode
        // shows it.
        if(hashmap.get("wisp_security_mode").toString().equals("NONE")){
            img_locked.setVisibility(View.GONE);
        }
        else{
            img_locked.setVisibility(View.VISIBLE);
        }

        ImageView imgWifi = (ImageView)vi.findViewById(R.id.img_wifi);
        imgWifi.setFocusable(false);
        // "wisp_img" holds a drawable resource id in any object whose string form is a decimal
        // integer. A non-numeric value makes parseInt throw NumberFormatException.
        imgWifi.setImageResource(Integer.parseInt(hashmap.get("wisp_img").toString()));

        return vi;
    }
}
