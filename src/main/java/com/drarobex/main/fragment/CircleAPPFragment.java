package com.drarobex.main.fragment;

/**
 * Context: 圈子应用列表页面
 */

public class CircleAPPFragment extends BaseFragment {

    /**
     * URL prefix of the native scheme naming this fragment.
     */
    public final static String NATIVE_URL_PREFIX = "native://CircleAPPFragment/";
}
