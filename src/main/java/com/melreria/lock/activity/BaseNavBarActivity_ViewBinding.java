/*
 * Binds the NavBar with id nav_bar into BaseNavBarActivity.navBar; binding fails if the layout has
 * no such view. unbind releases nothing.
 */
package com.melreria.lock.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melreria.lock.R;
import com.melreria.lock.view.NavBar;

public class BaseNavBarActivity_ViewBinding implements Unbinder {
    public BaseNavBarActivity_ViewBinding(BaseNavBarActivity target, View source) {
        target.navBar = Utils.findRequiredViewAsType(source, R.id.nav_bar, "field 'navBar'", NavBar.class);
    }

    @Override
    public void unbind() {
    }
}
