/*
 * Shows a bottom-anchored dialog where the user picks a start date-time and an end date on a wheel
 * picker, and reports both as epoch milliseconds. The Builder fills one PickerConfig with the
 * listener, range, limits and style. build passes that config through newInstance and create to
 * setConfig. onCreateDialog then calls createView, which builds the WheelPickerView from that
 * config. The confirm button runs confirmSelection, which reads the wheels, stores startMillis and
 * endMillis, calls the listener and dismisses; cancel only dismisses. The config must be set
 * before the dialog is created.
 */
package com.drarobex.main.dataPickup.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.abglvcha.main.R;

import java.util.Calendar;

import unnamed.DateBound;
import unnamed.OnDateSelectedListener;
import unnamed.PickerConfig;
import unnamed.PickerStyle;
import unnamed.WheelPickerView;

public class DateScrollerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Null until createView runs; confirmSelection reads every wheel from it.
     */
    public WheelPickerView pickerView;
    public PickerConfig config;
    /**
     * Both millisecond fields stay 0 until the first confirm writes them.
     */
    public long startMillis;
    public long endMillis;

    /**
     * Desc: 创建一个DateScrollerDialog实例
     * Params: config 用来配置DateScrollerDialog的属性实例
     * Return: DateScrollerDialog
     */
    public static DateScrollerDialog newInstance(PickerConfig config) {
        return create(config);
    }

    public static DateScrollerDialog create(PickerConfig config) {
        DateScrollerDialog dialog = new DateScrollerDialog();
        dialog.setConfig(config);
        return dialog;
    }

    /**
     * Desc: 创建弹框布局View
     * Return: View
     */
    public final View createView() {
        // Inflated without a parent because the view becomes the dialog's whole content; its size
        // is set later in onResume.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.timepicker_layout, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_sure).setOnClickListener(this);
        // Needs config to be set already, since the picker is built from it.
        pickerView = new WheelPickerView(view, config);
        return view;
    }

    /**
     * Desc: 设置DateScrollerDialog的配置
     */
    public final void setConfig(PickerConfig config) {
        this.config = config;
    }

    /**
     * Desc: 点击确认后返回选择的时间
     */
    public final void confirmSelection() {
        Calendar selectedStartDate = Calendar.getInstance();
        // clear() zeroes every field, so seconds and milliseconds are 0 rather than taken from the
        // current time.
        selectedStartDate.clear();
        selectedStartDate.set(Calendar.YEAR, pickerView.getStartYear());//年
        // The wheel shows months from 1, while Calendar counts from 0, so a wheel value of 1
        // becomes Calendar.MONTH 0, which is January.
        selectedStartDate.set(Calendar.MONTH, pickerView.getStartMonth() - 1);//月
        selectedStartDate.set(Calendar.DAY_OF_MONTH, pickerView.getStartDay());//日
        selectedStartDate.set(Calendar.HOUR_OF_DAY, pickerView.getStartHour());//时
        selectedStartDate.set(Calendar.MINUTE, pickerView.getStartMinute());//分
        startMillis = selectedStartDate.getTimeInMillis();

        Calendar selectedEndDate = Calendar.getInstance();
        selectedEndDate.clear();
        selectedEndDate.set(Calendar.YEAR, pickerView.getEndYear());//年
        selectedEndDate.set(Calendar.MONTH, pickerView.getEndMonth() - 1);//月
        selectedEndDate.set(Calendar.DAY_OF_MONTH, pickerView.getEndDay());//日
        // Only year, month and day are set, so after clear() the end time is midnight at the start
        // of that day in the default time zone.
        endMillis = selectedEndDate.getTimeInMillis();

        // The listener is optional and is called before dismiss, while the dialog is still
        // attached.
        if (config.listener != null) config.listener.onDateSelected(this, startMillis, endMillis);


        dismiss();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_cancel) { //取消
            dismiss();
        } else if (id == R.id.tv_sure) { //确认选中时间
            confirmSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on the host activity's window while the dialog is used.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_default);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Recreated by the system (rotation, process restore) the dialog has no config, and so no
        // listener: it closes instead of building the picker.
        if (config == null) {
            dismissAllowingStateLoss();
            return dialog;
        }
        // createView is called here because it needs the fragment's context and config.
        dialog.setContentView(createView());

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume because the dialog window exists by then; it makes the dialog full
        // width and pins it to the bottom of the screen.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Each setter writes into the same PickerConfig and returns the builder for chaining; build
     * hands over that object itself, so setters called after build still change the dialog's
     * config.
     */
    public static class Builder {
        public PickerConfig config;

        public Builder() {
            config = new PickerConfig();
        }

        public DateScrollerDialog build() {
            return DateScrollerDialog.newInstance(config);
        }

        public Builder setListener(OnDateSelectedListener pickerListener) {
            config.listener = pickerListener;
            return this;
        }

        public Builder setRange(long startMillis,long endMillis) {
            // Both ends are stored as given. Nothing checks that startMillis is not after endMillis.
            config.rangeStart = new DateBound(startMillis);
            config.rangeEnd = new DateBound(endMillis);
            return this;
        }

        public Builder setMinTime(long fromMillis) {
            config.minTime = new DateBound(fromMillis);
            return this;
        }

        /**
         * 设置可选最大时间
         *
         * @param toMillis 最大时间(毫秒)
         * @return builder
         */
        public Builder setMaxTime(long toMillis) {
            config.maxTime = new DateBound(toMillis);
            return this;
        }

        public Builder setStyle(PickerStyle style) {
            config.style = style;
            return this;
        }
    }
}
