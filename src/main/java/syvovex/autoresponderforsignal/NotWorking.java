/*
 * Help screen of four swipeable pages in a ViewPager2: permissions, battery optimization,
 * notification settings and a NotWorkingFragment page, each built by the inner adapter from its
 * position. A tab strip is linked to the pager. Back and forward buttons move one page at a time,
 * and the page-change callback hides back on the first page and forward on the last. The up arrow
 * closes the activity. On Android 8.1 and later, the system bars are themed to match light mode
 * and the window background.
 */
package syvovex.autoresponderforsignal;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.settings.BatteryOptimizationFragment;
import app.settings.NotWorkingFragment;
import app.settings.NotificationSettingsFragment;
import fragments.PermissionsFragment;

public class NotWorking extends AppCompatActivity {

    /**
     * Assigned in onCreate; the button listeners and currentPageIndex read it, so they depend on
     * that assignment having run.
     */
    ViewPager2 pager;

    private int currentPageIndex() {
        return pager.getCurrentItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_not_working);

        if (getSupportActionBar() != null) {
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        // The light navigation bar flag needs API 27 (O_MR1), so the whole block is gated on that
        // level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Masking uiMode keeps only the night bits; in night mode the default bar icon colours
            // stay as they are.
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // Asks for dark status and navigation bar icons so they stay visible on light
                    // bars.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    break;
            }
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            // Only a colour value can be applied directly; a drawable window background leaves the
            // navigation bar colour unchanged.
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                // windowBackground is a color
                getWindow().setNavigationBarColor(typedValue.data);
            }
        }

        pager = findViewById(R.id.viewPager2);
        PagesAdapter pagesAdapter = new PagesAdapter(this);
        pager.setAdapter(pagesAdapter);

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The mediator creates one tab per adapter item and keeps the selected tab and the page in
        // step; configureTab adds no text or icon.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> configureTab(tab, position)
        );
        tabLayoutMediator.attach();
        final ImageButton backButton = findViewById(R.id.back);
        final ImageButton forwardButton = findViewById(R.id.forward);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first page this asks for -1; ViewPager2 clamps the target into the valid
                // range, so no move happens.
                pager.setCurrentItem(currentPageIndex() - 1, true);
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(currentPageIndex() + 1, true);
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // With 4 pages: 0 hides back and shows forward; 3 shows back and hides forward,
                // where the return skips the final line; 1 and 2 show both.
                if (position == 0) {
                    backButton.setVisibility(View.INVISIBLE);
                } else if (position == pagesAdapter.getItemCount() - 1) {
                    backButton.setVisibility(View.VISIBLE);
                    forwardButton.setVisibility(View.INVISIBLE);
                    return;
                } else {
                backButton.setVisibility(View.VISIBLE);
                }
                forwardButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private static void configureTab(TabLayout.Tab tab, int position) {
    }

    private class PagesAdapter extends FragmentStateAdapter {

        public PagesAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions beyond 3 fall back to the permissions page, though getItemCount keeps the
            // pager within 0 to 3.
            switch(position) {
                case 0:
                    return PermissionsFragment.newInstance();
                case 1:
                    return BatteryOptimizationFragment.newInstance();
                case 2:
                    return NotificationSettingsFragment.newInstance();
                case 3:
                    return NotWorkingFragment.newInstance();
                default:
                    return PermissionsFragment.newInstance();
            }
        }

        @Override
        public int getItemCount() {
            // Must match the cases in createFragment; the last-page check in onPageSelected is
            // also based on this count.
            return 4;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this activity, returning to the screen that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
