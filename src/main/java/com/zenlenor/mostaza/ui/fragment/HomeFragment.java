/*
 * Builds the home screen: a carousel of promotions sized from the screen width plus a bottom panel
 * of shortcuts to benefits, ordering, stores and delivery. The carousel starts with a single
 * placeholder item; loadHomeItems then fetches the real list over Retrofit and, on a non-empty
 * answer, swaps in a new adapter and starts the timer. startTimer shows each item for its own
 * duration, moves to the next page unless a video is playing, wraps to the first, and re-arms
 * itself; a finished video also advances through callbackView. onDestroyView stops the cycle by
 * cancelling the timer and clearing timerWorking.
 */
package com.zenlenor.mostaza.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.HomeItemDTO;
import com.zenlenor.mostaza.network.ExpectedSizeRequest;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.HomeClient;
import com.zenlenor.mostaza.ui.activity.DeliveryBaseActivity;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.adapter.HomeCarouselPagerAdapter;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private final static String TAG = HomeFragment.class.getCanonicalName();

    /**
     * When true the auto-pickup shortcut replaces the stores shortcut in the bottom panel.
     */
    private static boolean hasAutoPickup = Constants.HAS_AUTOPICKUP;

    private ViewPager viewPager;
    private LinearLayout bottomPanel;
    /**
     * Null until the first successful load; the placeholder list in onCreateView is local and does
     * not set this field.
     */
    private List<HomeItemDTO> items;
    private HomeCarouselPagerAdapter homeCarouselPagerAdapter;


    private Timer timer;
    /**
     * Checked by each timer task before touching the UI, so a task that fires after the view is
     * destroyed does nothing.
     */
    private boolean timerWorking = false;

    /**
     * Called by the adapter when a video ends; moves to the next page, or from the last back to
     * the first, so with three items page 2 goes to page 0.
     */
    private HomeCarouselPagerAdapter.VideoCallback callbackView = new HomeCarouselPagerAdapter.VideoCallback() {
        @Override
        public void onFinish() {
            int idx = viewPager.getCurrentItem();
            if (idx < items.size()-1) {
                viewPager.setCurrentItem(idx+1);
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    };

    public HomeFragment() {
    }

    final Object mutex = new Object();

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One placeholder item gives the pager a page to show while the real list downloads.
        ArrayList<HomeItemDTO> items = new ArrayList<>(Arrays.asList(
                        new HomeItemDTO(1L,"",null,null,0L)
                ));

        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(rootView);

        homeCarouselPagerAdapter = new HomeCarouselPagerAdapter(getContext(), items, callbackView);

        viewPager.setAdapter(homeCarouselPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                if (homeCarouselPagerAdapter.isPlayingVideo()) {
                    homeCarouselPagerAdapter.stopVideo();
                }
                // The delay lets the swipe settle before the adapter is asked to play the newly
                // selected page; the Handler posts to the main thread this listener runs on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        homeCarouselPagerAdapter.mustPlayVideo(position);
                    }
                }, 500);

            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs after the placeholder adapter is set, so a successful response replaces it.
        loadHomeItems();

        return rootView;
    }

    private void initViews(View rootView ) {
        viewPager = rootView.findViewById(R.id.home_carousel);
        bottomPanel = rootView.findViewById(R.id.bottomPanel);

        // Height is the full screen width times 963/1125; multiplying first keeps precision, so a
        // 1080 px wide screen gives 1080*963/1125 = 924 px after integer division.
        int heightCarousel = Resources.getSystem().getDisplayMetrics().widthPixels*963/1125;
        setHeightToView(viewPager, heightCarousel);

        int mainColor = Color.parseColor(Constants.MAIN_COLOR);

        bottomPanel.setBackgroundColor(mainColor);

        View beneficiosLayout = rootView.findViewById(R.id.layout_beneficios);
        beneficiosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the host is not MainActivity the cast throws, the exception is swallowed
                    // and the tap does nothing.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.setBeneficiosFragment(0);
                    }
                } catch (Exception ignored) {}
            }
        });

        View pickupLayout = rootView.findViewById(R.id.layout_pickup);
        pickupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        // false opens ordering in normal mode; the auto-pickup shortcut below
                        // passes true.
                        mainActivity.setEcommerceFragment(false);
                    }
                } catch (Exception ignored) {}
            }
        });

        View autopickupLayout = rootView.findViewById(R.id.layout_auto);
        autopickupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.setEcommerceFragment(true);
                    }
                } catch (Exception ignored) {}
            }
        });

        View localesLayout = rootView.findViewById(R.id.layout_auto_off);
        localesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.setLocalesFragment();
                    }
                } catch (Exception x) {
                    Log.e(TAG, "onClick: ", x);
                }
            }
        });
        // Only when auto-pickup is on is the stores shortcut hidden; otherwise both keep the
        // visibility set in the layout.
        if (hasAutoPickup) {
            localesLayout.setVisibility(View.GONE);
            autopickupLayout.setVisibility(View.VISIBLE);
        }

        View deliveryLayout = rootView.findViewById(R.id.layout_delivery);
        deliveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DeliveryBaseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void setHeightToView(View view, int height) {
        ViewGroup.LayoutParams paramsCarousel = view.getLayoutParams();
        paramsCarousel.height = height;
        view.setLayoutParams(paramsCarousel);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            // Stops the pending run; clearing timerWorking below makes any task that still fires
            // return before posting work to the UI.
            timer.cancel();
        }
        timerWorking = false;
    }

    private void startTimer() {
        // A fresh Timer each time, because a cancelled Timer cannot schedule again.
        timer = new Timer();
        // The delay is the current item's duration in milliseconds, so each page has its own time:
        // durations 5000 and 8000 show page 0 for 5 s, page 1 for 8 s, then page 0 again.
        HomeItemDTO item = items.get(viewPager.getCurrentItem());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!timerWorking) {
                    return;
                }
                if (getActivity()!=null){
                    // Timer tasks run on the timer's background thread, so the pager is changed on
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While a video plays the page stays put; the video's end advances it
                            // through callbackView instead.
                            if (!homeCarouselPagerAdapter.isPlayingVideo()) {
                                int idx = viewPager.getCurrentItem();
                                if (idx < items.size() - 1) {
                                    viewPager.setCurrentItem(idx + 1);
                                } else {
                                    viewPager.setCurrentItem(0);
                                }
                            }
                            // Cancels this one-shot timer and re-arms with the duration of the
                            // page now shown.
                            timer.cancel();
                            startTimer();
                        }
                    });
                }
            }
        }, item.getDuration());

        if (homeCarouselPagerAdapter != null) {
            // Asks the adapter to start playback for the page now shown.
            homeCarouselPagerAdapter.mustPlayVideo(viewPager.getCurrentItem());
        }
    }

    private void loadHomeItems() {

        DialogUtils.getInstance().showIndeterminateProgressDialog(getActivity(), R.string.descargando_home);

        // The request carries the screen width in pixels as text, such as "1080", with the second
        // field left null.
        ExpectedSizeRequest request = new ExpectedSizeRequest(String.valueOf(ScreenUtils.getScreenSize(getActivity()).x), null);

        HomeClient client = ServiceGenerator.createService(HomeClient.class);

        Call<List<HomeItemDTO>> call = client.list(request);

        call.enqueue(new Callback<List<HomeItemDTO>>() {
            @Override
            public void onResponse(Call<List<HomeItemDTO>> call, Response<List<HomeItemDTO>> response) {

                // Dismissed before any other check, so the dialog closes on every response,
                // including an empty one.
                DialogUtils.getInstance().dismissDialog();

                // A view destroyed in the meantime gets no carousel nor timer.
                if (getView() != null && response != null && response.body()!= null&& response.body().size()>0)  {
                    // Only a non-empty list replaces the placeholder; an empty or missing body
                    // keeps it and starts no timer.
                    items = response.body();
                    homeCarouselPagerAdapter = new HomeCarouselPagerAdapter(getContext(), items, callbackView);
                    viewPager.setAdapter(homeCarouselPagerAdapter);
                    timerWorking = true;
                    // timerWorking must be true before startTimer, or the first task would return
                    // without advancing.
                    startTimer();
                }
            }

            @Override
            public void onFailure(Call<List<HomeItemDTO>> call, Throwable t) {
                DialogUtils.getInstance().dismissDialog();
                try {
                    // A fragment no longer added has no activity to show the error dialog in, so
                    // it returns early; an exception from the check also returns.
                    if (!isAdded()) {
                        return;
                    }
                } catch (Exception ignored) { return;}
                DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, R.string.error_home);
            }
        });
    }
}
