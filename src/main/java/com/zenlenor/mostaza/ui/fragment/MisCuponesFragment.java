package com.zenlenor.mostaza.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.CuponClient;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.adapter.CuponesAdapter;
import com.zenlenor.mostaza.ui.customview.TextViewPlus;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragmento que muestra los cupones del usuario.
 * 
 * Los datos de los cupones son obtenidos desde una llamada a la API
 *
 */
public class MisCuponesFragment extends Fragment {

    // Vistas
    private RecyclerView recyclerView;
    private LinearLayout tvNoContent;
    private TextViewPlus tvSinCupones1;
    private TextViewPlus tvSinCupones2;
    private ProgressBar pbCupones;

    // Adapter de la lista
    private CuponesAdapter cuponesAdapter;

    // Color principal
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MisCuponesFragment() {
        // Requires empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_mis_cupones, container, false);

        // Inicializar vistas
        initViews(rootView);

        // Cambiar los colores del fragmento
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setColors();

        return rootView;
    }


    /**
     * Enlaza las vistas con los elementos de layout y crea el Adapter
     *
     * @param rootView
     */
    private void initViews(View rootView) {

        // Must run before setColors(), which tints this bar and the empty-state texts bound below.
        pbCupones = rootView.findViewById(R.id.pbCupones);

        // Crear la lista de cupones
        cuponesAdapter = new CuponesAdapter(getContext(), new ArrayList<CuponDTO>());
        // The adapter starts with an empty list so the grid can be attached at once; rows arrive
        // later through refreshData().
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // One span in vertical orientation, so the staggered grid behaves as a single-column list.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(cuponesAdapter);

        // "No cupones"
        tvNoContent = rootView.findViewById(R.id.tvNoContent);
        tvSinCupones1 = tvNoContent.findViewById(R.id.tvSinCupones1);
        tvSinCupones2 = tvNoContent.findViewById(R.id.tvSinCupones2);
    }


    /**
     * Actualiza los colores del fragmento
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setColors() {

        // Cambiar colores de iconos de la vista de "no cupones"
        for (Drawable drw : tvSinCupones1.getCompoundDrawables()) {
            // getCompoundDrawables() returns four slots (start, top, end, bottom) and any unset
            // slot is null.
            if (drw != null) drw.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        // Color de la barra de carga
        pbCupones.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        // Color de los textos
        tvSinCupones1.setTextColor(mainColor);
        tvSinCupones2.setTextColor(mainColor);
    }


    /**
     * Loading happens here instead of in onCreateView, so the list and counter refresh each time
     * the fragment comes back to the foreground, for example after logging in.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Verificar si el usuario inició sesión
        SharedPreferences settings = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
        boolean isUserLogged = settings.getBoolean("USER_LOGGED", false);

        if (isUserLogged) {
            // Obtener y mostrar la lista de cupones del usuario
            loadCupones();
        } else {
            // With no session no request is sent, so the bar is hidden here or it would spin
            // forever.
            pbCupones.setVisibility(View.GONE);
            // Necesita estar logueado
            DialogUtils.getInstance().showNeedLoginDialog((MainActivity) getActivity());
        }
    }


    /**
     * Obtener la lista de cupones generados por el usuario
     */
    private void loadCupones() {
        // Without a connection no call is made and the list and empty-state views keep whatever
        // visibility they had.
        if (!NetworkUtils.checkInternetConnection()) {
            pbCupones.setVisibility(View.GONE);
            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_internet_connection);
        } else {
            // Only the spinner shows while the request is in flight; the callback later reveals
            // either the list or the empty-state view.
            pbCupones.setVisibility(View.VISIBLE);
            tvNoContent.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            CuponClient cuponClient = ServiceAuthGenerator.createAuthService(CuponClient.class);
            Call<List<CuponDTO>> call = cuponClient.listCoupons();
            call.enqueue(new Callback<List<CuponDTO>>() {
                @Override
                public void onResponse(Call<List<CuponDTO>> call, Response<List<CuponDTO>> response) {
                    // An empty list is treated the same as a missing body or an error response:
                    // the empty-state view shows and the counter is set to "0".
                    if (response != null && response.body() != null && response.body().size() > 0) {
                        pbCupones.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // Actualizar la lista de cupones
                        cuponesAdapter.refreshData(response.body());

                        // Actualizar contador de cupones
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).setCantCupones(String.valueOf(response.body().size()));
                        }
                    } else {
                        // The adapter is not cleared here, but the list stays hidden because it
                        // was set to GONE before the request.
                        pbCupones.setVisibility(View.GONE);
                        tvNoContent.setVisibility(View.VISIBLE);

                        // Actualizar contador de cupones
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).setCantCupones(String.valueOf(0));
                        }
                    }
                }

                // The callback can run after the fragment has left the screen, so the counter
                // update is guarded and the dialog call is wrapped so a missing activity does not
                // crash.
                @Override
                public void onFailure(Call<List<CuponDTO>> call, Throwable t) {
                    try {
                        pbCupones.setVisibility(View.GONE);

                        // Actualizar contador de cupones
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).setCantCupones(String.valueOf(0));
                        }

                        // Notificar al usuario
                        DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, R.string.error_cupones);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

} // class MisCuponesFragment
