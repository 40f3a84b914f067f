/*
 * Lets the user pick a province, then a city, and lists that city's locales nearest first.
 * onCreate reads a starting latitude and longitude from the intent, wires the two spinners and
 * then loads provinces. Each step feeds the next. Filling spProvinces makes it select its first
 * entry, which calls loadCities. Filling spCities does the same and calls loadLocales, which
 * computes each locale's distance from the stored coordinates and sorts the list before showing
 * it. Name lists and DTO lists are kept in matching order, so a spinner position selects the right
 * id.
 */
package com.zenlenor.mostaza.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.CityDTO;
import com.zenlenor.mostaza.dto.LocalDTO;
import com.zenlenor.mostaza.dto.ProvinciaDTO;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.LocalClient;
import com.zenlenor.mostaza.ui.adapter.LocalesAdapter;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.DistanceUtil;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchLocalActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the starting coordinate, read as doubles in onCreate.
     */
    public static final String LATITUD = "LATITUD";
    public static final String LONGITUD = "LONGITUD";

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressBar pbLocales;
    private Spinner spProvinces, spCities;

    private double latitude, longitude;

    /**
     * Each names list is built from its DTO list in the same order, so position i in a spinner
     * maps to element i of provinces or cities.
     */
    List<String> provincesNames = new ArrayList<>();
    List<ProvinciaDTO> provinces = new ArrayList<>();
    List<String> citiesNames = new ArrayList<>();
    List<CityDTO> cities = new ArrayList<>();

    private LocalesAdapter localesAdapter;
    private List<LocalDTO> locales;
    /**
     * Points at the most recent locales request; onResponse ignores replies that belong to any
     * other call.
     */
    private Call<List<LocalDTO>> localesCall;

    /**
     * Parsed once per class load and shared by all instances.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR), fontColor = Color.parseColor(Constants.FONT_COLOR);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_local);

        initViews();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColors();
        }

        if(getIntent() != null){
            // Fixed default coordinates are used when an extra is missing; if there is no intent
            // at all, both values stay 0.0.
            latitude = getIntent().getDoubleExtra(LATITUD, -34.603839);
            longitude = getIntent().getDoubleExtra(LONGITUD, -58.380471);
        }

        spProvinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Child 0 is the view showing the current choice. It is recolored to fontColor
                    // on each selection, on Lollipop and later only.
                    TextView myText = (TextView) parent.getChildAt(0);
                    if(myText != null){
                        myText.setTextColor(fontColor);
                    }
                }

                // The position indexes provinces directly, which holds because provincesNames is
                // built from that same list in order.
                loadCities(provinces.get(position).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    TextView myText = (TextView) parent.getChildAt(0);
                    if(myText != null){
                        myText.setTextColor(fontColor);
                    }
                }
                // Any city selection, including the automatic first one after a new adapter is
                // set, starts a fresh locales request.
                loadLocales(cities.get(position).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Runs last, so both spinner listeners are already attached when the provinces adapter is
        // installed.
        loadProvinces();

    }

    /**
     * Called only on Lollipop or later, which covers setTint and the bar color calls, hence the
     * NewApi suppression.
     */
    @SuppressLint("NewApi")
    private void setColors() {
        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);
        getWindow().setNavigationBarColor(mainColor);
        getWindow().setStatusBarColor(mainColor);
        pbLocales.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
        // mutate gives each spinner its own background drawable state, so tinting one does not
        // change other views that share the resource.
        spProvinces.getBackground().mutate().setTint(mainColor);
        spCities.getBackground().mutate().setTint(mainColor);
        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);
        // Relies on initViews having set the navigation icon first; without that,
        // getNavigationIcon could return null here.
        toolbar.getNavigationIcon().mutate().setTint(fontColor);
        ColorUtils.setTaskDescriptionVisuality(this);
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            SpannableString s = new SpannableString(getResources().getString(R.string.buscar_locales));
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        pbLocales = findViewById(R.id.pbLocales);

        // Starts empty; loadLocales replaces its data once a city is chosen.
        localesAdapter = new LocalesAdapter(this, new ArrayList<LocalDTO>());
        recyclerView = findViewById(R.id.recyclerView);
        // A staggered grid with one span, so the items form a single vertical column.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(localesAdapter);

        spProvinces = findViewById(R.id.spProvinces);
        spCities = findViewById(R.id.spCities);

        // The cities spinner starts on the empty names list. loadCities later installs a new
        // adapter over a new list rather than updating this one.
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(this, R.layout.item_spinner, citiesNames);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCities.setAdapter(dataAdapter2);

    }

    private void loadProvinces() {
        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.descargando_provincias);
        Call<List<ProvinciaDTO>> call = ServiceGenerator.createService(LocalClient.class).listProvinces();
        call.enqueue(new Callback<List<ProvinciaDTO>>() {

            @Override
            public void onResponse(Call<List<ProvinciaDTO>> call, Response<List<ProvinciaDTO>> response) {
                DialogUtils.getInstance().dismissDialog();
                // A null or empty body leaves spProvinces without entries, so no province is
                // selected and no cities are loaded.
                if (response != null && response.body() != null && response.body().size() > 0) {

                    provinces = response.body();

                    provincesNames = new ArrayList<>();
                    for(ProvinciaDTO provinciaDTO : response.body()){
                        provincesNames.add(provinciaDTO.getName());
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(SearchLocalActivity.this, R.layout.item_spinner, provincesNames);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter makes the spinner select position 0, which fires its
                    // listener and loads that province's cities.
                    spProvinces.setAdapter(dataAdapter);
                }
            }

            @Override
            public void onFailure(Call<List<ProvinciaDTO>> call, Throwable t) {
                // Exceptions raised while dismissing or showing the dialogs are caught and
                // dropped; the same pattern is used for cities and locales.
                try{
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(SearchLocalActivity.this, getString(R.string.error), getString(R.string.error_provincias));
                } catch (Exception e){
                }
            }

        });
    }

    private void loadCities(Long provinceId) {
        // Each province selection shows a blocking progress dialog until the cities reply or
        // failure arrives.
        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.descargando_ciudades);
        Call<List<CityDTO>> call = ServiceGenerator.createService(LocalClient.class).listCities(provinceId);
        call.enqueue(new Callback<List<CityDTO>>() {

            @Override
            public void onResponse(Call<List<CityDTO>> call, Response<List<CityDTO>> response) {
                DialogUtils.getInstance().dismissDialog();
                if (response != null && response.body() != null && response.body().size() > 0) {

                    cities = response.body();

                    citiesNames = new ArrayList<>();
                    for(CityDTO cityDTO : response.body()){
                        citiesNames.add(cityDTO.getName());
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(SearchLocalActivity.this, R.layout.item_spinner, citiesNames);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spCities.setAdapter(dataAdapter);
                } else {
                    // No cities: the previous province's are no longer offered, nor their locales.
                    cities = new ArrayList<>();
                    citiesNames = new ArrayList<>();
                    spCities.setAdapter(new ArrayAdapter<>(SearchLocalActivity.this, R.layout.item_spinner, citiesNames));
                    localesAdapter.clearData();
                }
            }

            @Override
            public void onFailure(Call<List<CityDTO>> call, Throwable t) {
                try{
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(SearchLocalActivity.this, getString(R.string.error), getString(R.string.error_ciudades));
                } catch (Exception e){
                }
            }

        });
    }

    private void loadLocales(Long cityId){
        // The list is emptied and the spinner shown before the request, so locales from the
        // previous city never appear beside the new choice.
        localesAdapter.refreshData(new ArrayList<LocalDTO>());
        pbLocales.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        Call<List<LocalDTO>> call = ServiceGenerator.createService(LocalClient.class).listLocationsByCity(cityId);
        // Stored before enqueue, so a reply for an earlier city finds a different call here and is
        // dropped.
        localesCall = call;
        call.enqueue(new Callback<List<LocalDTO>>() {

            @Override
            public void onResponse(Call<List<LocalDTO>> call, Response<List<LocalDTO>> response) {
                // Only the reply for the city picked last is shown.
                if (call != localesCall) {
                    return;
                }
                if (response != null && response.body() != null && response.body().size() > 0) {
                    locales = response.body();

                    for(LocalDTO localDTO : locales){
                        // Each locale's distance is computed from its own coordinates and the
                        // stored starting point. sortByDistance needs these values set, since it
                        // compares them directly.
                        localDTO.setDistanceInKm(DistanceUtil.distance(localDTO.getLat(), latitude, localDTO.getLng(), longitude, 0, 0));
                    }

                    sortByDistance();

                    localesAdapter.refreshData(locales);
                    pbLocales.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else{
                    // An empty reply leaves the list that was cleared at the start of loadLocales
                    // on screen.
                    pbLocales.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<LocalDTO>> call, Throwable t) {
                try{
                    pbLocales.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    DialogUtils.getInstance().showBasicDialog(SearchLocalActivity.this, getString(R.string.error), getString(R.string.error_locales));
                } catch (Exception e){
                }
            }

        });
    }

    /**
     * Sorts locales in place, ascending by distance in km; for example 3.2, 0.8, 1.5 becomes 0.8,
     * 1.5, 3.2. Collections.sort is stable, so equal distances keep the server's order.
     */
    private void sortByDistance(){
        Collections.sort(locales, new Comparator<LocalDTO>() {
            @Override
            public int compare(LocalDTO d1, LocalDTO d2) {
                return d1.getDistanceInKm().compareTo(d2.getDistanceInKm());
            }
        });
    }

}
