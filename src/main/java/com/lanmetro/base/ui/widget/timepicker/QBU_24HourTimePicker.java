/*
 * Shows hour, minute and second wheels and keeps the chosen time both as three int fields and as a
 * millisecond count for the time of day. Each constructor first fills the fields (from a
 * millisecond value, from an XML attribute, or not at all). It then inflates the layout. The
 * binding step pushes those fields into the wheels and registers this view as their change
 * listener. After that, each wheel change rebuilds the millisecond total and passes it to an
 * optional listener.
 */
package com.lanmetro.base.ui.widget.timepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.lanmetro.base.ui.R;

import java.util.concurrent.TimeUnit;

/**
 * 24 Hour Time Picker
 */
public class QBU_24HourTimePicker extends RelativeLayout implements NumberPicker.OnValueChangeListener {
    NumberPicker mHourPicker;
    NumberPicker mMinutePicker;
    NumberPicker mSecondPicker;
    TextView mHintTextView;
    /**
     * Holds the last value set or picked. A value from setTimeMillis keeps any whole days, which
     * the wheels cannot show.
     */
    long mTimeMillis = 0l;

    int mHour;
    int mMinute;
    int mSecond;


    private TimeChangeListener mListener;

    public QBU_24HourTimePicker(Context context){
        super(context);
        inflate();
    }

    public QBU_24HourTimePicker(Context context, long timeMillis){
        super(context);
        // Runs before inflation, so the pickers are still null and only the fields are set. The
        // binding in onFinishInflate then copies the fields into the wheels.
        setTimeMillis(timeMillis);
        inflate();
    }

    public QBU_24HourTimePicker(Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        getDefaultValue(attrs);
        inflate();
    }

    public QBU_24HourTimePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        getDefaultValue(attrs);
        inflate();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public QBU_24HourTimePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getDefaultValue(attrs);
        inflate();
    }

    private void getDefaultValue(AttributeSet attrs){
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.QBU_24HourTimePicker, 0, 0);
        // The attribute defaults to 0. A zero or negative value is not split, so all three fields
        // stay at 0.
        mTimeMillis = attributes.getInteger(R.styleable.QBU_24HourTimePicker_defaultTimeMillis, 0);
        attributes.recycle();
        if ( mTimeMillis > 0l) {
            // Splits the value into a time of day. For example, 3,723,000 ms gives 1 h, then 62 -
            // 60 = 2 min, then 3,723 - 3,720 = 3 s. Whole days are dropped from the hour.
            mHour = (int) (TimeUnit.MILLISECONDS.toHours(mTimeMillis)
                    - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(mTimeMillis)));
            mMinute = (int) (TimeUnit.MILLISECONDS.toMinutes(mTimeMillis)
                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mTimeMillis)));
            mSecond = (int) (TimeUnit.MILLISECONDS.toSeconds(mTimeMillis)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTimeMillis)));
        }
    }

    // 載入 layout
    private void inflate() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_hour_minute_second_picker, this);
        // Called directly so the picker fields are bound and given their ranges and values as soon
        // as the children exist, whichever constructor ran.
        onFinishInflate();
    }

    public void setTimeMillis(long timeMillis){
        mTimeMillis = timeMillis;
        toTimes(mTimeMillis);
        // The null checks cover calls made before inflation, such as the one from the two-argument
        // constructor.
        if (mHourPicker != null) mHourPicker.setValue(mHour);
        if (mMinutePicker != null) mMinutePicker.setValue(mMinute);
        if (mSecondPicker != null) mSecondPicker.setValue(mSecond);
    }
    public long getTimeMills(){ return mTimeMillis; }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHourPicker = findViewById(R.id.qbu_number_picker_hours);
        mHourPicker.setMaxValue(23);
        mHourPicker.setMinValue(0);
        // The range is set before the value so the stored hour falls inside it. The range 0 to 23
        // limits the wheel to one day.
        mHourPicker.setValue(mHour);
        mHourPicker.setOnValueChangedListener(this);

        mMinutePicker = findViewById(R.id.qbu_number_picker_minutes);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setValue(mMinute);
        mMinutePicker.setOnValueChangedListener(this);

        mSecondPicker = findViewById(R.id.qbu_number_picker_seconds);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setValue(mSecond);
        mSecondPicker.setOnValueChangedListener(this);

        mHintTextView = findViewById(R.id.qbu_number_picker_hint);
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // Pickers are told apart by identity. A change from any other picker only recomputes the
        // total.
        if ( numberPicker == mHourPicker){
            mHour = newValue;
        }else if ( numberPicker == mMinutePicker){
            mMinute = newValue;
        }else if ( numberPicker == mSecondPicker){
            mSecond = newValue;
        }
        // The total is rebuilt from the three fields, so any day part kept by setTimeMillis is
        // dropped at this point.
        mTimeMillis = toMillis();

        if ( mListener != null) mListener.OnTimeChangeListener(mHour, mMinute, mSecond, toMillis());
    }

    // 時間值轉至個別時間的 hour, minute, second
    private void toTimes(long mills){
        // Same split as in getDefaultValue: the hour of the day, then the leftover minutes and
        // seconds.
        mHour = (int) (TimeUnit.MILLISECONDS.toHours(mills)
                - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(mills)));
        mMinute = (int) (TimeUnit.MILLISECONDS.toMinutes(mills)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mills)));
        mSecond = (int) (TimeUnit.MILLISECONDS.toSeconds(mills)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mills)));
    }

    // 將 hour, minute, second 轉為毫秒
    private int toMillis(){
        // For 1:02:03 this gives 3,600,000 + 120,000 + 3,000 = 3,723,000. The largest result,
        // 23:59:59, is 86,399,000, which fits in an int.
        return mHour * 60 * 60 * 1000 + mMinute * 60 * 1000 + mSecond * 1000;
    }

    public void setTimeChangeListener(TimeChangeListener listener){
        mListener = listener;
    }

    /**
     * Fired from onValueChange with the three field values and their millisecond sum.
     */
    public interface TimeChangeListener{
        void OnTimeChangeListener(int hour, int minute, int second, int millis);
    }
}
