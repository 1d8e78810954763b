/*
 * Base fragment with default hooks for subclasses to override. By default the key and touch
 * handlers report the event as not handled, canPop and isPageVisible return true, caching is on,
 * and there is no loading or pending work. It keeps a Presenter, set through setPresenter, which
 * notifyPresenter calls back on the UI thread. Activities started through it get a push-left
 * transition.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.abglvcha.main.R;

import unnamed.AppHelper;
import unnamed.Presenter;

/**
 * Context: 全局的fragment基类，抽象了部分fragment功能
 */
public class BaseFragment extends Fragment implements Handler.Callback {

    public Presenter presenter;
    /**
     * Written only through setActive and never read in this class.
     */
    public boolean active = false;

    /**
     * Desc: 当前子类是否启用缓存
     */
    public boolean isCacheEnabled() {
        return true;
    }

    /**
     * Desc: 处理键盘事件
     * Params: code 键盘码, event 键盘事件
     * Return: 键盘是否已经被当前fragment处理 true处理 false未处理
     */
    public boolean handleKeyEvent(int code, KeyEvent key) {
        return false;
    }

    /**
     * Desc: 处理键盘down事件
     * Params: event 键盘事件
     * Return: 键盘是否已经被当前fragment处理 true处理 false未处理
     */
    public boolean handleKeyDown(KeyEvent key) {
        return false;
    }

    /**
     * Desc: 处理键盘up事件
     * Params: code 键盘码, event 键盘事件
     * Return: 键盘是否已经被当前fragment处理 true处理 false未处理
     */
    public boolean handleKeyUp(int code, KeyEvent event) {
        return false;
    }

    /**
     * Desc: 处理触屏事件
     * Return: true 已消耗 false 未消耗
     */
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Desc: 判断当前是否可以pop,true代表可以pop,false代表当前页面未完成操作,不能pop
     * Return: 是否允许pop fragment
     */
    public boolean canPop() {
        return true;
    }

    public boolean isPageVisible() {
        return true;
    }

    /**
     * Desc: 在主线程通知Presenter
     */
    public void notifyPresenter() {
        if (getPresenter() != null) {
            AppHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPresenter().notifyFragment(BaseFragment.this);
                }
            });
        }
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isRefreshing() {
        return false;
    }

    /**
     * The flag picks one of two separate pending counts; the default reports 0 for both.
     */
    public int getPendingCount(boolean isSharedPreference) {
        return 0;
    }

    public boolean isAllClear() {
        // True only when both pending counts are 0, so with the defaults it is always true.
        return getPendingCount(true) == 0 && getPendingCount(false) == 0;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // Prints a stack trace to show where this was called without an activity, then goes on to
        // the inflater call anyway.
        if (getActivity() == null) {
            new Exception("onGetLayoutInflater null").printStackTrace();
        }
        return LayoutInflater.from(getActivity());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets a Handler using this callback fall back to its own handleMessage.
        return false;
    }

    public Presenter getPresenter() {
        return presenter;
    }

    public void setPresenter(Presenter presenter) {
        this.presenter = presenter;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is set right after the launch so it applies to the activity just started;
        // getActivity() must not be null here.
        getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }
}
