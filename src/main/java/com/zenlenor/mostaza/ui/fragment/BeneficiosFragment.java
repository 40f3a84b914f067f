/*
 * Shows the benefits tab: a carousel of featured promos with description text and up to fifteen
 * page dots, plus promo groups shown as a horizontal title strip above a vertical list. Each
 * onResume refetches both lists from remote services, refills the shared lists in place and
 * notifies the adapters or rebuilds the carousel. The static currentPos ties together the carousel
 * page, the description text, the highlighted dot and the promo the download button acts on.
 * Coupon requests go through openDetail, which needs the "USER_LOGGED" preference. When logged out
 * it stores the code and asks for login, and onResume replays that code once the host activity
 * reports a login request.
 */
package com.zenlenor.mostaza.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.dto.GroupDTO;
import com.zenlenor.mostaza.dto.PromoDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.CuponClient;
import com.zenlenor.mostaza.network.client.GroupsClient;
import com.zenlenor.mostaza.network.client.PromosClient;
import com.zenlenor.mostaza.ui.activity.CuponDetailActivity;
import com.zenlenor.mostaza.ui.activity.DetailBeneficiosActivity;
import com.zenlenor.mostaza.ui.activity.LoginActivity;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.adapter.GroupsAdapter;
import com.zenlenor.mostaza.ui.adapter.GroupsTitlesAdapter;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Esta clase representa la pestaña de Beneficios, en ella se muestran los beneficios
 * destacados y los grupos de promos disponibles.
 */

public class BeneficiosFragment extends Fragment implements GroupsAdapter.OnPromoClickListener {

    //Constants.
    private static final String TAG = "BeneficiosFragment";

    //Static variables.
    private static int currentPos = 0;
    /**
     * Parsed once when the class loads and shared by every instance; Color.parseColor throws
     * IllegalArgumentException if the constant is not a valid color string, so class
     * initialization would fail.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    //Context.
    private Context mContext;

    //Variables.
    CarouselView carouselView;
    /**
     * The same list instance is handed to GroupsAdapter in initGroupsList; getGroups clears and
     * refills it rather than replacing it, then calls notifyDataSetChanged.
     */
    List<GroupDTO> groups = new ArrayList<>();
    /**
     * Kept in the same order as groups, so title position N corresponds to row N of the groups
     * list when a title is tapped.
     */
    List<String> groupNames = new ArrayList<>();
    /**
     * Index in this list equals the carousel page index; the matching dot is at that index modulo
     * 15.
     */
    List<PromoDTO> featuredPromosCarrousel = new ArrayList<>();
    private int widthPixels;
    /**
     * Promo code waiting for the user to log in; 0 means nothing is pending, so a promo with code
     * 0 cannot be held here.
     */
    private int mCurrentCode = 0;
    /**
     * Background for the carousel container below Lollipop, where mainColor is not applied.
     */
    private int colorPrimary;

    //Adapters and managers.
    private GroupsAdapter groupsAdapter;
    /**
     * Built over groupNames in initGroupTitles; its click listener scrolls the outer scroll view
     * to the matching group.
     */
    private GroupsTitlesAdapter groupsTitlesAdapter;

    //RecyclerViews.
    private RecyclerView groupsRecyclerView;
    private RecyclerView groupsTitlesRecyclerView;

    //TextViews.
    private TextView tvDescripcion;

    //LinearLayouts.
    private LinearLayout dotsContainer;
    private LinearLayout contentLayout;
    private LinearLayout btnDownload;

    //NestedScroll.
    private NestedScrollView scrollView;

    //RelativeLayouts.
    private RelativeLayout containerBeneficios;

    //ImageViews.
    private ImageView dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, dot9, dot10, dot11, dot12, dot13, dot14, dot15;

    //ProgressBars.
    private ProgressBar pbLoading;
    /**
     * Shown while Glide loads a carousel image and hidden by the request listener on success or
     * failure.
     */
    private ProgressBar pbLoadingImage;

    /**
     * Este listener es invocado cuando cambia la página del carousel.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // currentPos is static, so every instance of this fragment shares it; the download
            // button reads it at click time and onResume resets it to 0.
            currentPos = position;

            //Mostramos en la vista, el texto correspondiente al item del carousel mostrado.
            if (currentPos < featuredPromosCarrousel.size()) {
                // From API 24 the two-argument fromHtml with FROM_HTML_MODE_COMPACT is used; older
                // versions only have the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvDescripcion.setText(Html.fromHtml(featuredPromosCarrousel.get(currentPos).getDescription(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    tvDescripcion.setText(Html.fromHtml(featuredPromosCarrousel.get(currentPos).getDescription()));
                }
            }

            // Moves the highlight to the dot for the new page.
            setColoredDot(currentPos);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Este listener carga la imagen de cada posición del carousel.
     */
    private ImageListener imageListener = new ImageListener() {
        // Called by the carousel for each page. If the promo has no image URL, the URL is built
        // from the backend path plus the promo code, and a bundled drawable named "pc" followed by
        // the code is looked up; for code 42 that is "pc42". getIdentifier returns 0 when no such
        // drawable exists, so the built URL is loaded with Glide. A promo that already has an
        // image URL keeps resId at 0 and is always loaded with Glide.
        @Override
        public void setImageForPosition(int position, ImageView imageView) {

            //Obtenemos la url de la imagen a mostrar.
            String url = featuredPromosCarrousel.get(position).getImageUrl();
            int resId = 0;
            if (url == null) {
                url = NetworkUtils.backend("http://admin.promos.example/api/promosv2/image/") + featuredPromosCarrousel.get(position).getCode();
                // The drawable is looked up in the app's own package, so a bundled image for the
                // code takes precedence over the network.
                resId = getActivity().getResources().getIdentifier("pc" + featuredPromosCarrousel.get(position).getCode(), "drawable", mContext.getPackageName());
            }
            if (resId != 0) {
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), resId));
            } else {
                // Glide shows beneficios_vacio until the image arrives, caches both source and
                // transformed data on disk, and gives the request high priority.
                RequestOptions options = new RequestOptions();
                //Cargamos la progressbar de cargando.
                pbLoadingImage.setVisibility(View.VISIBLE);
                //Setteamos la imagen con Glide.
                Glide.with(getActivity())
                        .load(url)
                        .apply(options.placeholder(R.drawable.beneficios_vacio)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(Priority.HIGH))
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                //Ocultamos el progressbar de cargando.
                                pbLoadingImage.setVisibility(View.INVISIBLE);
                                // Returning false lets Glide still apply its normal error handling
                                // to the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                //Ocultamos el progressbar de cargando.
                                pbLoadingImage.setVisibility(View.INVISIBLE);
                                // Returning false lets Glide set the drawable on the ImageView as
                                // usual.
                                return false;
                            }
                        })
                        .into(imageView);
                // Logs the path built from the code even when the image came from the promo's own
                // URL.
                Log.v(TAG, "Load image : http://admin.promos.example/api/promosv2/image/" + featuredPromosCarrousel.get(position).getCode());
            }
        }
    };


    /**
     * Builds the views, applies the theme colors and, if the arguments carry "promo_id", goes
     * straight into the coupon flow through openDetail. The lists are empty at this point; they
     * are filled by the requests started in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_beneficios, container, false);
        //Obtenemos el Contexto de la aplicación.
        mContext = getActivity().getApplicationContext();
        // Resolved here so initCarrousel has a fallback background on devices below Lollipop.
        colorPrimary = getResources().getColor(R.color.colorPrimary);
        // Must run before setColors, which reads the views that initViews assigns.
        initViews(rootView);

        // setColors uses Drawable.setTint, which exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColors(rootView);
        }

        //calculate width size
        widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;

        //Si recibimos una promo, abrimos su detalle.
        if (getArguments() != null) {
            if (getArguments().containsKey("promo_id")) {
                // containsKey is checked first because getInt returns 0 for a missing key.
                int code = getArguments().getInt("promo_id");
                // When logged in this starts a network coupon request; otherwise the code is
                // stored in mCurrentCode and the login dialog appears.
                openDetail(String.valueOf(code));
            }
        }

        return rootView;
    }

    /**
     * Inicializa la vista.
     */
    private void initViews(View rootView) {

        //ScrollView.
        scrollView = rootView.findViewById(R.id.beneficiosScrollView);

        //RecyclerView.
        groupsTitlesRecyclerView = rootView.findViewById(R.id.beneficios_grupos_titulos);
        // Vertical list of groups; its rows are also used as scroll targets when a title is
        // tapped.
        groupsRecyclerView = rootView.findViewById(R.id.beneficios_grupos_lista);

        //Botón de descarga y TextViews.
        btnDownload = rootView.findViewById(R.id.btnDownload);
        tvDescripcion = rootView.findViewById(R.id.tvDescripcion);

        //ProgressBars.
        pbLoading = rootView.findViewById(R.id.pbLoading);
        pbLoadingImage = rootView.findViewById(R.id.pbLoadingImage);

        //RelativeLayouts.
        containerBeneficios = rootView.findViewById(R.id.containerBeneficios);

        //LinearLayouts.
        contentLayout = rootView.findViewById(R.id.contentLayout);
        dotsContainer = rootView.findViewById(R.id.dotsContainer);

        //ImageViews.
        dot1 = rootView.findViewById(R.id.dot1);
        dot2 = rootView.findViewById(R.id.dot2);
        dot3 = rootView.findViewById(R.id.dot3);
        dot4 = rootView.findViewById(R.id.dot4);
        dot5 = rootView.findViewById(R.id.dot5);
        dot6 = rootView.findViewById(R.id.dot6);
        dot7 = rootView.findViewById(R.id.dot7);
        dot8 = rootView.findViewById(R.id.dot8);
        dot9 = rootView.findViewById(R.id.dot9);
        dot10 = rootView.findViewById(R.id.dot10);
        dot11 = rootView.findViewById(R.id.dot11);
        dot12 = rootView.findViewById(R.id.dot12);
        dot13 = rootView.findViewById(R.id.dot13);
        dot14 = rootView.findViewById(R.id.dot14);
        dot15 = rootView.findViewById(R.id.dot15);
        // Starting tint for every dot; setColoredDot later tints the selected one with fontColor.
        dot1.setColorFilter(iconsColor);
        dot2.setColorFilter(iconsColor);
        dot3.setColorFilter(iconsColor);
        dot4.setColorFilter(iconsColor);
        dot5.setColorFilter(iconsColor);
        dot6.setColorFilter(iconsColor);
        dot7.setColorFilter(iconsColor);
        dot8.setColorFilter(iconsColor);
        dot9.setColorFilter(iconsColor);
        dot10.setColorFilter(iconsColor);
        dot11.setColorFilter(iconsColor);
        dot12.setColorFilter(iconsColor);
        dot13.setColorFilter(iconsColor);
        dot14.setColorFilter(iconsColor);
        dot15.setColorFilter(iconsColor);

        // The click reads currentPos at that moment, so it expects featuredPromosCarrousel to hold
        // an entry at that index.
        rootView.findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            //Listener de descarga de cupón.
            @Override
            public void onClick(View v) {
                openDetail(String.valueOf(featuredPromosCarrousel.get(currentPos).getCode()));
            }
        });

        //Inicializamos el carrousel.
        carouselView = rootView.findViewById(R.id.carouselView);
        // The list is still empty here, so the carousel starts with zero pages; initCarrousel sets
        // the real count once the featured promos arrive.
        carouselView.setPageCount(featuredPromosCarrousel.size());
        carouselView.setIndicatorVisibility(View.GONE);
        carouselView.addOnPageChangeListener(pageChangeListener);
        carouselView.setImageListener(imageListener);
        //Damos un valor muy alto al Slide Interval para que no rote el carrousel.
        carouselView.setSlideInterval(999999999);

        //Inicializa los titulos de los grupos de Promos.
        initGroupTitles();
        //Inicializa la lista de grupos de Promos.
        initGroupsList();

    }

    /**
     * Abre el detalle del cupon con el codigo especificado.
     *
     * @param code codigo de la promo
     */
    private void openDetail(String code) {
        // Login state is the "USER_LOGGED" boolean in the app-wide "MOSTAZA_PREFERENCES"
        // preferences, defaulting to false.
        if (MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE).getBoolean("USER_LOGGED", false)) {
            getCoupon(code);
        } else {
            // Integer.valueOf throws NumberFormatException for a non-numeric code; callers here
            // pass String.valueOf of an int.
            mCurrentCode = Integer.valueOf(code);
            // The cast requires the host activity to be MainActivity; otherwise it throws
            // ClassCastException.
            DialogUtils.getInstance().showNeedLoginDialog((MainActivity) getActivity());
        }

    }

    /**
     * Sets up the horizontal strip of group names and scrolls the outer NestedScrollView to the
     * group matching a tapped title.
     */
    private void initGroupTitles() {

        //Configura la lista de Grupos.
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        groupsTitlesRecyclerView.setLayoutManager(lm);
        groupsTitlesAdapter = new GroupsTitlesAdapter(getActivity(), groupNames, fontColor);
        groupsTitlesRecyclerView.setAdapter(groupsTitlesAdapter);
        groupsTitlesAdapter.setOnclickItemListener(new GroupsTitlesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Reads the Y of the groups list row at the same index as the tapped title,
                // relying on groupNames and groups sharing order.
                float offset = groupsRecyclerView.getChildAt(position).getY();
                // Fallback height in pixels used when there is no activity or no support action
                // bar.
                int toolbarHeight = 260;
                ActionBar actionBar = null;
                if (getActivity() != null) {
                    actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        toolbarHeight = actionBar.getHeight();
                    }
                }
                // Worked example: row Y 1200, scroll view height 800, action bar 160 gives 1200 +
                // 800 - 160 - 160 = 1680 as the scroll target.
                int pos = (int) offset + scrollView.getHeight() - toolbarHeight - 160;
                scrollView.smoothScrollTo(0, pos);
            }
        });

    }

    /**
     * Rebuilds the carousel after featured promos arrive: page count, description for currentPos,
     * background color, visible dots and a highlight on dot 0. The image listener is set again, so
     * pages are created with the refreshed list.
     */
    private void initCarrousel() {

        //Configuramos el carrousel.
        carouselView.setImageListener(imageListener);
        // Updating the page count lets the carousel create pages for the refreshed list.
        carouselView.setPageCount(featuredPromosCarrousel.size());

        //Mostramos la descripción de la promo en el textView.
        if (featuredPromosCarrousel.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvDescripcion.setText(Html.fromHtml(featuredPromosCarrousel.get(currentPos).getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvDescripcion.setText(Html.fromHtml(featuredPromosCarrousel.get(currentPos).getDescription()));
            }
        }

        //Seteamos el color del fondo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            containerBeneficios.setBackgroundColor(mainColor);
        } else {
            containerBeneficios.setBackgroundColor(colorPrimary);
        }

        // drawDots hides every dot first, so a shorter list after a refresh leaves no stale dots
        // showing.
        drawDots(featuredPromosCarrousel.size());
        setColoredDot(0);
    }

    /**
     * Sets up the vertical list of groups backed by the shared groups list.
     */
    private void initGroupsList() {

        //Inicializa el adapter con los grupos.
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        this.groupsRecyclerView.setLayoutManager(lm);
        Log.d(TAG, "initGroupsList: groups size" + groups.size());
        groupsAdapter = new GroupsAdapter(getActivity(), groups, fontColor, this);
        groupsRecyclerView.setAdapter(groupsAdapter);
        // With nested scrolling off, the list scrolls together with the outer NestedScrollView
        // instead of on its own.
        groupsRecyclerView.setNestedScrollingEnabled(false);
    }


    /**
     * Applies mainColor and fontColor to the download button, group title strip, description and
     * loading spinner. Only called from API 21 because of setTint.
     */
    private void setColors(View rootView) {

        // mutate() gives the button its own drawable state, so recoloring does not change other
        // views that share the same drawable resource.
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnDownload.getBackground().mutate(), fontColor, mainColor, mContext);
        btnDownload.getBackground().mutate().setTint(mainColor);
        groupsTitlesRecyclerView.setBackgroundColor(mainColor);
        tvDescripcion.setTextColor(fontColor);
        // SRC_IN repaints the spinner's drawable in mainColor.
        pbLoading.getIndeterminateDrawable().setColorFilter(mainColor,
                PorterDuff.Mode.SRC_IN);
        TextView textView = rootView.findViewById(R.id.tvDownloadCoupon);
        textView.setTextColor(fontColor);
    }

    /**
     * Obtiene el cupon del usuario con una promo determinada.
     *
     * @param promoCode promo a la que se quiere obtener el cupon.
     */
    private void getCoupon(String promoCode) {

        //Chequeo si el usuario tiene internet al tratar de obtener un cupon.
        if (!NetworkUtils.checkInternetConnection()) {
            // Returns before the progress dialog is shown, so no dialog is left to dismiss.
            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_internet_connection);
            return;
        }

        //Cargamos el progress dialog de cargando.
        DialogUtils.getInstance().showIndeterminateProgressDialog(getActivity(), R.string.obteniendo_cupon);

        //Obtenemos del server el cupón.
        CuponClient couponClient = ServiceAuthGenerator.createAuthService(CuponClient.class);
        // Uses the authenticated service generator, unlike the group and featured promo requests.
        Call<CuponDTO> call = couponClient.getCoupon(promoCode);
        call.enqueue(new Callback<CuponDTO>() {
            @Override
            public void onResponse(Call<CuponDTO> call, Response<CuponDTO> response) {
                //Ocultamos el progress dialog de cargando.
                DialogUtils.getInstance().dismissDialog();
                // With Retrofit, body() is null for non-2xx responses, so server errors land in
                // the generic error dialog below.
                if (response != null && response.body() != null) {
                    // 200 opens the coupon detail; 226 shows the server's message from the body;
                    // any other 2xx code with a body only dismisses the progress dialog.
                    if (response.code() == 200) {
                        // A fragment that has left its activity opens nothing; the coupon is in
                        // the user's list.
                        if (getActivity() == null) {
                            return;
                        }
                        //Obtuvimos el cupón correctamente.
                        CuponDTO cuponDTO = response.body();
                        Intent intent = new Intent(getActivity(), CuponDetailActivity.class);
                        // The promo code, coupon code, image URL, expiration date and description
                        // all come from the reply rather than from the carousel entry.
                        intent.putExtra("PROMO_CODE", String.valueOf(cuponDTO.getPromoDTO().getCode()));
                        intent.putExtra("COUPON_CODE", cuponDTO.getCode());
                        intent.putExtra("COUPON_URL", cuponDTO.getPromoDTO().getImageUrl());
                        intent.putExtra("COUPON_VENC", cuponDTO.getExpirationDate());
                        intent.putExtra("PROMO_TEXT", cuponDTO.getPromoDTO().getDescription());
                        getActivity().startActivity(intent);
                    } else if (response.code() == 226) {
                        //Mostramos un mensaje de error.
                        DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.ups, response.body().getResponse());
                    }
                } else {
                    //No hay respuesta ni body. Error.
                    DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, R.string.error_obtener_cupon);
                }
            }


            @Override
            public void onFailure(Call<CuponDTO> call, Throwable t) {
                // Called on network or conversion failures, where there is no HTTP response.
                Log.d(TAG, "onFailure: " + call.toString());
                Log.d(TAG, "onFailure: " + t.toString());

                // getString throws IllegalStateException when the fragment is no longer attached;
                // catching it means a detached fragment shows nothing.
                try {
                    //Ocultamos el progress dialog de cargando.
                    DialogUtils.getInstance().dismissDialog();
                    //Mostramos un mensaje de error.
                    DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, getString(R.string.error_obtener_cupon));
                } catch (Exception ex) {

                }


            }
        });

    }

    /**
     * Runs on every return to this tab. It resets the carousel position, refreshes both lists, and
     * then replays a coupon request left pending when the user was asked to log in.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reset before the refresh, so initCarrousel shows the first promo's description and
        // setColoredDot highlights the first dot.
        currentPos = 0;
        //Update data
        getGroups();
        getFeaturedPromos();

        if (getActivity() != null) {
            // The flag is cleared before anything else so the pending code is replayed at most
            // once per login request.
            if (((MainActivity) getActivity()).isUserRequested) {
                ((MainActivity) getActivity()).isUserRequested = false;
                if (MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE).getBoolean("USER_LOGGED", false)) {
                    // Replays only when a code was stored by openDetail while logged out; the code
                    // is cleared after the request starts.
                    if (mCurrentCode != 0) {
                        openDetail(String.valueOf(mCurrentCode));
                        mCurrentCode = 0;
                    }
                }
            }
        }
    }

    /**
     * Opens LoginActivity from the host activity; getActivity() must not be null here.
     */
    public void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Obtiene del servicio remoto los grupos de promos que se muestran en "Beneficios",
     * cada grupo con su arreglo de promos.
     */
    private void getGroups() {

        //Probamos si tiene internet, si no, mostramos el dialog.
        if (!NetworkUtils.checkInternetConnection()) {
            //Avisamos que no hay conexión a internet.
            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_internet_connection);
            //Ocultamos el progressbar de cargando.
            pbLoading.setVisibility(View.INVISIBLE);
            // Leaves the list visibility as it was, so earlier results stay on screen.
            return;
        }

        //Mostramos el progressbar de cargando.
        pbLoading.setVisibility(View.VISIBLE);
        //Ocultamos las vistas hasta obtener el resultado.
        groupsTitlesRecyclerView.setVisibility(View.GONE);
        // Hidden so that stale rows are not shown while the request is running.
        groupsRecyclerView.setVisibility(View.GONE);

        //Mandamos una peticion al server para obtener los grupos de promos.
        GroupsClient groupsClient = ServiceGenerator.createService(GroupsClient.class);
        Call<List<GroupDTO>> call = groupsClient.listGroups();
        //Mandamos la petición asincronica.
        call.enqueue(new Callback<List<GroupDTO>>() {
            @Override
            public void onResponse(Call<List<GroupDTO>> call, Response<List<GroupDTO>> response) {
                // An empty list is handled like a missing body, so earlier data stays in groups
                // while both lists remain hidden.
                if (response != null && response.body() != null && response.body().size() > 0) {
                    //Obtuvimos los grupos correctamente.
                    groups.clear();
                    groups.addAll(response.body());
                    groupNames.clear();
                    for (GroupDTO group : groups) {
                        // Sorts each group's promos in place by the natural ordering of
                        // getOrder(); orders 3, 1, 2 become 1, 2, 3. A null order value would
                        // throw NullPointerException.
                        Collections.sort(group.getPromos(), new Comparator<PromoDTO>() {
                            @Override
                            public int compare(PromoDTO o1, PromoDTO o2) {
                                return o1.getOrder().compareTo(o2.getOrder());
                            }
                        });
                        // Names are appended in group order, keeping title index N aligned with
                        // group row N.
                        groupNames.add(group.getName());
                    }
                    // Both adapters are notified after the shared lists have been fully refilled.
                    groupsTitlesAdapter.notifyDataSetChanged();
                    groupsAdapter.notifyDataSetChanged();
                    //Ocultamos el progressbar de cargando.
                    pbLoading.setVisibility(View.INVISIBLE);
                    //Mostramos las vistas.
                    groupsTitlesRecyclerView.setVisibility(View.VISIBLE);
                    groupsRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    //No hay Promos disponibles para mostrar.
                    //Mostramos un dialog con el mensaje "No hay Promos".
                    DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.ups, R.string.no_hay_promos);
                    pbLoading.setVisibility(View.INVISIBLE);
                }
            }


            @Override
            public void onFailure(Call<List<GroupDTO>> call, Throwable t) {
                // On failure the spinner is hidden but both lists stay hidden, since they were set
                // to GONE before the request.
                Log.d(TAG, "onFailure: " + call.toString());
                Log.d(TAG, "onFailure: " + t.toString());

                // Guards the dialog and view updates in case the fragment has gone away before the
                // callback runs.
                try {
                    //Mostramos un dialog con el aviso que no se pudo obtener las promos.
                    DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, R.string.error_promos);
                    //Ocultamos el progressbar de cargando.
                    pbLoading.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {

                }


            }
        });

    }

    /**
     * Hides the carousel area and resets its background until featured promos arrive. There is no
     * connectivity check or dialog here, so an empty or failed reply simply leaves the area
     * hidden.
     */
    private void getFeaturedPromos() {
        containerBeneficios.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        contentLayout.setVisibility(View.GONE);
        dotsContainer.setVisibility(View.GONE);

        PromosClient promosClient = ServiceGenerator.createService(PromosClient.class);
        // Uses the unauthenticated service generator, like getGroups.
        Call<List<PromoDTO>> call = promosClient.listFeaturedPromos();
        call.enqueue(new Callback<List<PromoDTO>>() {
            @Override
            public void onResponse(Call<List<PromoDTO>> call, Response<List<PromoDTO>> response) {
                // An empty or missing body leaves featuredPromosCarrousel holding whatever it held
                // before.
                if (response.body() != null) {
                    if (response.body().size() > 0) {
                        //Obtuvimos las promos destacadas correctamente.
                        featuredPromosCarrousel.clear();
                        // Refilled in place; the page listener, image listener and download button
                        // all read this list.
                        featuredPromosCarrousel.addAll(response.body());
                        //Cargamos el carousel.
                        initCarrousel();
                        //Mostramos el carrousel.
                        contentLayout.setVisibility(View.VISIBLE);
                        dotsContainer.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onFailure(Call<List<PromoDTO>> call, Throwable t) {
                // Failure is only logged; the carousel area stays hidden from the start of the
                // request.
                Log.d(TAG, "onFailure: " + call.toString());
                Log.d(TAG, "onFailure: " + t.toString());
            }
        });

    }

    /**
     * Shows one dot per featured promo, up to fifteen, and hides the rest.
     */
    private void drawDots(int size) {
        // Every dot is hidden first, then dot k is shown when size is greater than k minus 1. For
        // example, size 4 shows dots 1 to 4, and any size above 15 shows all fifteen.
        for (ImageView dot : new ImageView[]{dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, dot9, dot10, dot11, dot12, dot13, dot14, dot15}) {
            dot.setVisibility(View.GONE);
        }
        if (size > 0) {
            dot1.setVisibility(View.VISIBLE);
        }
        if (size > 1) {
            dot2.setVisibility(View.VISIBLE);
        }
        if (size > 2) {
            dot3.setVisibility(View.VISIBLE);
        }
        if (size > 3) {
            dot4.setVisibility(View.VISIBLE);
        }
        if (size > 4) {
            dot5.setVisibility(View.VISIBLE);
        }
        if (size > 5) {
            dot6.setVisibility(View.VISIBLE);
        }
        if (size > 6) {
            dot7.setVisibility(View.VISIBLE);
        }
        if (size > 7) {
            dot8.setVisibility(View.VISIBLE);
        }
        if (size > 8) {
            dot9.setVisibility(View.VISIBLE);
        }
        if (size > 9) {
            dot10.setVisibility(View.VISIBLE);
        }
        if (size > 10) {
            dot11.setVisibility(View.VISIBLE);
        }
        if (size > 11) {
            dot12.setVisibility(View.VISIBLE);
        }
        if (size > 12) {
            dot13.setVisibility(View.VISIBLE);
        }
        if (size > 13) {
            dot14.setVisibility(View.VISIBLE);
        }
        if (size > 14) {
            dot15.setVisibility(View.VISIBLE);
        }
    }

    private void setColoredDot(int position) {

        // Every dot is reset to the inactive image and color first, so only the selected one
        // ends up highlighted.
        for (ImageView dot : new ImageView[]{dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, dot9, dot10, dot11, dot12, dot13, dot14, dot15}) {
            dot.setImageResource(R.drawable.ic_boton_off);
        }
        // Restores the inactive tint on every dot before one is picked below.
        dot1.setColorFilter(iconsColor);
        dot2.setColorFilter(iconsColor);
        dot3.setColorFilter(iconsColor);
        dot4.setColorFilter(iconsColor);
        dot5.setColorFilter(iconsColor);
        dot6.setColorFilter(iconsColor);
        dot7.setColorFilter(iconsColor);
        dot8.setColorFilter(iconsColor);
        dot9.setColorFilter(iconsColor);
        dot10.setColorFilter(iconsColor);
        dot11.setColorFilter(iconsColor);
        dot12.setColorFilter(iconsColor);
        dot13.setColorFilter(iconsColor);
        dot14.setColorFilter(iconsColor);
        dot15.setColorFilter(iconsColor);

        // The modulo keeps the index within the fifteen dots: position 17 gives 2 and lights dot3,
        // and position 15 lights dot1 again. Each case ends by setting ic_boton_on on the chosen
        // dot at every API level; on Lollipop and above the dot is also tinted with fontColor,
        // while below it keeps the iconsColor tint.
        switch (position % 15) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot1.setColorFilter(fontColor);
                } else {
                    dot1.setImageResource(R.drawable.ic_boton_on);
                }
                dot1.setImageResource(R.drawable.ic_boton_on);
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot2.setColorFilter(fontColor);
                } else {
                    dot2.setImageResource(R.drawable.ic_boton_on);
                }
                dot2.setImageResource(R.drawable.ic_boton_on);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot3.setColorFilter(fontColor);
                } else {
                    dot3.setImageResource(R.drawable.ic_boton_on);
                }
                dot3.setImageResource(R.drawable.ic_boton_on);
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot4.setColorFilter(fontColor);
                } else {
                    dot4.setImageResource(R.drawable.ic_boton_on);
                }
                dot4.setImageResource(R.drawable.ic_boton_on);
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot5.setColorFilter(fontColor);
                } else {
                    dot5.setImageResource(R.drawable.ic_boton_on);
                }
                dot5.setImageResource(R.drawable.ic_boton_on);
                break;
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot6.setColorFilter(fontColor);
                } else {
                    dot6.setImageResource(R.drawable.ic_boton_on);
                }
                dot6.setImageResource(R.drawable.ic_boton_on);
                break;
            case 6:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot7.setColorFilter(fontColor);
                } else {
                    dot7.setImageResource(R.drawable.ic_boton_on);
                }
                dot7.setImageResource(R.drawable.ic_boton_on);
                break;
            case 7:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot8.setColorFilter(fontColor);
                } else {
                    dot8.setImageResource(R.drawable.ic_boton_on);
                }
                dot8.setImageResource(R.drawable.ic_boton_on);
                break;
            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot9.setColorFilter(fontColor);
                } else {
                    dot9.setImageResource(R.drawable.ic_boton_on);
                }
                dot9.setImageResource(R.drawable.ic_boton_on);
                break;
            case 9:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot10.setColorFilter(fontColor);
                } else {
                    dot10.setImageResource(R.drawable.ic_boton_on);
                }
                dot10.setImageResource(R.drawable.ic_boton_on);
                break;
            case 10:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot11.setColorFilter(fontColor);
                } else {
                    dot11.setImageResource(R.drawable.ic_boton_on);
                }
                dot11.setImageResource(R.drawable.ic_boton_on);
                break;
            case 11:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot12.setColorFilter(fontColor);
                } else {
                    dot12.setImageResource(R.drawable.ic_boton_on);
                }
                dot12.setImageResource(R.drawable.ic_boton_on);
                break;
            case 12:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot13.setColorFilter(fontColor);
                } else {
                    dot13.setImageResource(R.drawable.ic_boton_on);
                }
                dot13.setImageResource(R.drawable.ic_boton_on);
                break;
            case 13:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot14.setColorFilter(fontColor);
                } else {
                    dot14.setImageResource(R.drawable.ic_boton_on);
                }
                dot14.setImageResource(R.drawable.ic_boton_on);
                break;
            case 14:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dot15.setColorFilter(fontColor);
                } else {
                    dot15.setImageResource(R.drawable.ic_boton_on);
                }
                dot15.setImageResource(R.drawable.ic_boton_on);
                break;
        }
    }

    /**
     * Implementación de la interfaz, que devuelve los datos de la promo clickeada.
     *
     * @param code        Código de la promo.
     * @param description Descripción de la promo.
     * @param imageUrl    URL de la imagen de la promo.
     * @param name        Nombre de la promo.
     */
    @Override
    public void passPromo(String code, String description, String imageUrl, String name) {
        // Called by GroupsAdapter when a promo in a group is tapped. It opens
        // DetailBeneficiosActivity with the four values under the keys "code", "description",
        // "imageUrl" and "name", and unlike openDetail it does not check the login state.
        Intent intent = new Intent(getActivity(), DetailBeneficiosActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("description", description);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("name", name);
        getActivity().startActivity(intent);
    }
}
