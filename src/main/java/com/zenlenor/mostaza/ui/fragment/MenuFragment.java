/*
 * Shows the menu types in a ListView. onCreateView inflates the list and sends one request to
 * MenuTypeClient, built from the screen size's x value. A successful reply fills a
 * MenuTypeListAdapter, and a failed call shows an error dialog.
 */
package com.zenlenor.mostaza.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.MenuTypeDTO;
import com.zenlenor.mostaza.network.ExpectedSizeRequest;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.MenuTypeClient;
import com.zenlenor.mostaza.ui.adapter.MenuTypeListAdapter;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.ScreenUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The menu section: the menu types, each row opening its items.
 */
public class MenuFragment extends Fragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of fragment_menu must be a ListView, or this cast fails.
        listView = (ListView) inflater.inflate(R.layout.fragment_menu, container, false);
        loadMenuTypes();
        return listView;
    }

    private void loadMenuTypes() {
        // The size's x goes as a string, e.g. 1080 becomes "1080"; the second field is left null.
        ExpectedSizeRequest request = new ExpectedSizeRequest(String.valueOf(ScreenUtils.getScreenSize(getActivity()).x), null);
        ServiceGenerator.createService(MenuTypeClient.class).list(request).enqueue(new Callback<List<MenuTypeDTO>>() {
            @Override
            public void onResponse(Call<List<MenuTypeDTO>> call, Response<List<MenuTypeDTO>> response) {
                // A null body, as Retrofit gives for HTTP error codes, leaves the list empty
                // without a dialog. isAdded skips replies that arrive after the fragment has left
                // its activity.
                if (response.body() != null && isAdded()) {
                    listView.setAdapter(new MenuTypeListAdapter(getActivity(), response.body()));
                }
            }

            @Override
            public void onFailure(Call<List<MenuTypeDTO>> call, Throwable t) {
                // Any exception from showing the dialog, e.g. when getActivity() is null after the
                // fragment has been detached, is swallowed.
                try {
                    DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, R.string.error_menu);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
