/*
 * Builds one server row in code: a 48 dp model icon, then name, host and user lines, then a cloud
 * icon and a "more" button that both start hidden. The adapter sets mPosition and the server
 * before it binds the other values. Each tap, long press or "more" press turns into a Message
 * whose arg1 and obj are read when the touch happens, so the message always carries the latest
 * bind. Handlers that are not set make these touches do nothing, and a long press with no handler
 * is left to the list.
 */
package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * One row of the server list (layout hd_widget_server_item, filled by ServerListAdapter): model
 * icon, cloud icon, name, host and user, and in edit mode a "more" button.
 * A tap, a long press and the more button each send one message to their handler, with the row
 * position in arg1 and the server in obj.
 */
public class ServerListItem extends LinearLayout {

    /**
     * Row position, set by the adapter before each bind.
     */
    public int mPosition = -1;

    /**
     * Sent as msg.obj, so each handler gets the server bound to this row.
     */
    private QCL_Server mServer = null;
    private Handler mClickItemNotifyHandler = null;
    private Handler mLongClickItemNotifyHandler = null;
    private Handler mServerMoreEditNotifyHandler = null;

    private ImageView mModelImage;
    private ImageView mCloudIcon;
    private TextView mName;
    private TextView mHost;
    private TextView mUsername;
    private ImageButton mEditButton;

    public ServerListItem(Context context) {
        super(context);
        init(context);
    }

    public ServerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        mModelImage = new ImageView(context);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(mModelImage, new LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        mName = new TextView(context);
        mName.setSingleLine(true);
        mHost = new TextView(context);
        mHost.setSingleLine(true);
        mUsername = new TextView(context);
        mUsername.setSingleLine(true);
        texts.addView(mName);
        texts.addView(mHost);
        texts.addView(mUsername);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mCloudIcon = new ImageView(context);
        // Hidden until setCloudIconImage is given a non-zero resource.
        mCloudIcon.setVisibility(GONE);
        addView(mCloudIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditButton = new ImageButton(context);
        mEditButton.setImageResource(android.R.drawable.ic_menu_more);
        mEditButton.setBackgroundColor(0);
        // Unfocusable, so this button does not take focus away from the row and block the list's
        // item click.
        mEditButton.setFocusable(false);
        // Stays hidden unless showEditButton(true) is called, as it is for the server list's edit
        // mode.
        mEditButton.setVisibility(GONE);
        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyHandler(mServerMoreEditNotifyHandler);
            }
        });
        addView(mEditButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The click listener is set on the whole row, so a tap anywhere outside the "more" button
        // is reported to the click handler.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyHandler(mClickItemNotifyHandler);
            }
        });
    }

    /**
     * Returns whether a message was sent, which the long click passes on as "consumed". The
     * message is queued on the handler's thread instead of running inline.
     */
    private boolean notifyHandler(Handler handler) {
        if (handler == null) {
            return false;
        }
        Message msg = handler.obtainMessage();
        msg.arg1 = mPosition;
        msg.obj = mServer;
        handler.sendMessage(msg);
        return true;
    }

    public void setServerData(QCL_Server server) {
        mServer = server;
    }

    public void setServerName(String name) {
        mName.setText(name);
    }

    public void setServerHostIP(String host) {
        mHost.setText(host);
    }

    public void setServerUsername(String username) {
        mUsername.setText(username);
    }

    public void setImageResource(int resId) {
        mModelImage.setImageResource(resId);
    }

    /**
     * 0 hides the cloud icon.
     */
    public void setCloudIconImage(int resId) {
        if (resId == 0) {
            // Clearing the drawable as well means a reused row does not keep an old icon that
            // would come back when it is shown again.
            mCloudIcon.setImageDrawable(null);
            mCloudIcon.setVisibility(GONE);
        } else {
            mCloudIcon.setImageResource(resId);
            mCloudIcon.setVisibility(VISIBLE);
        }
    }

    public void setClickItemNotifyHandler(Handler handler) {
        mClickItemNotifyHandler = handler;
    }

    /**
     * With no handler, a long press is not taken, so the list's own long click still runs.
     */
    public void setLongClickItemNotifyHandler(Handler handler) {
        mLongClickItemNotifyHandler = handler;
        if (handler == null) {
            setOnLongClickListener(null);
            // Setting the listener to null does not turn long clicking back off, so it is turned
            // off explicitly; the press then reaches the list.
            setLongClickable(false);
        } else {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // When the message is sent this returns true, which consumes the press so no
                    // plain click follows it.
                    return notifyHandler(mLongClickItemNotifyHandler);
                }
            });
        }
    }

    public void setServerMoreEditNotifyHandler(Handler handler) {
        mServerMoreEditNotifyHandler = handler;
    }

    public void showEditButton(boolean show) {
        mEditButton.setVisibility(show ? VISIBLE : GONE);
    }
}
