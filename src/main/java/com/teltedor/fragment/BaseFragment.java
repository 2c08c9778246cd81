/*
 * Base fragment that gives every subclass the shared Util instance as a field.
 */
package com.teltedor.fragment;

import android.support.v4.app.Fragment;

import com.teltedor.util.Util;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

	protected Util util = Util.getInstance();

}
