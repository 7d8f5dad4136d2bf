/*
 * Ties MainActivity's backCallback to the drawer state. Opening the drawer registers the callback
 * with the activity's back dispatcher, and closing the drawer removes it. Back presses are
 * therefore only diverted to that callback while the drawer is open.
 */
package syvovex.autoresponderforsignal;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

class DrawerToggle extends ActionBarDrawerToggle {
    final MainActivity mainActivity;

    DrawerToggle(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        mainActivity.backCallback.remove();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // The activity is passed as lifecycle owner; each open adds the callback again after the
        // previous close removed it.
        mainActivity.getOnBackPressedDispatcher().addCallback(mainActivity, mainActivity.backCallback);
    }
}
