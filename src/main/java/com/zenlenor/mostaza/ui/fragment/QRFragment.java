package com.zenlenor.mostaza.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.ui.activity.BeneficiosQRActivity;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Fragmento para el lector de QRs
 */
public class QRFragment extends Fragment {

    // Vistas
    private View qrPanel;
    private TextView qrText;
    private ConstraintLayout videoView;
    private SurfaceView cameraView;

    // Variables QR
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * The last decoded value; only one different from tokenanterior is handled.
     */
    private String token = "";
    private String tokenanterior = "";
    /**
     * The request code passed to requestPermissions(); onRequestPermissionsResult checks the
     * permission state again instead of checking this code.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;


    public QRFragment() {
        // Requires empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inicializar
        View rootView = inflater.inflate(R.layout.fragment_qr, container, false);

        // Inicializar vistas
        initViews(rootView);

        return rootView;
    }


    /**
     * Releases the camera and its barcode detector, which each new view makes anew.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraSource.release();
    }


    /**
     * After 0.5 s the last token is cleared, so coming back to this screen lets the same code be
     * read again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Permitir leer el mismo QR después de un tiempo de haber sido leído la primera vez
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tokenanterior = "";
            }
        }, 500); // 0.5 segundos
    }


    /**
     * Enlaza las vistas con los elementos de layout
     *
     * @param rootView
     */
    private void initViews(View rootView) {

        qrPanel = rootView.findViewById(R.id.qr_panel);
        qrPanel.setBackgroundColor(Color.parseColor(Constants.MAIN_COLOR));

        qrText = rootView.findViewById(R.id.qr_text);
        qrText.setTextColor(Color.parseColor(Constants.FONT_COLOR));

        videoView = rootView.findViewById(R.id.video_view);
        cameraView = rootView.findViewById(R.id.camera_view);

        initQR(); // Inicializar lector QR
    }


    /**
     * Inicializa el lector QR
     */
    public void initQR() {
        // Crear el detector para todos los formatos de códigos
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();

        // Crear la fuente de la cámara. Por defecto, usa la cámara trasera del dispositivo
        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector).setRequestedPreviewSize(1600, 1024).setAutoFocusEnabled(true).build();

        // Inicializa la fuente de la cámara cuando la SurfaceView creada
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Verificar si se otorgó el permiso de cámara
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    // Los permisos se piden en tiempo de ejecución desde Android M
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Consultar si hay que mostrar una explicación (el resultado no se usa)
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

                        // Pedir el permiso
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }

                    // The camera is not started here; onRequestPermissionsResult starts it once
                    // the user grants access.
                    return;
                }

                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (Exception x) {
                    Log.e("CAMERA SOURCE", x.getMessage());
                    try {
                        DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_camera);
                    } catch (Exception ige) {
                    }
                }
            } // surfaceCreated()


            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            } // surfaceChanged()


            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera source is stopped, not released, when the preview surface goes away.
                cameraSource.stop();
            } // surfaceDestroyed()

        }); // SurfaceHolder.Callback()


        // Establece el procesador de códigos de barras para el detector
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }


            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // When several codes show up in one frame, only the first entry is used.
                if (barcodes.size() > 0) {
                    token = barcodes.valueAt(0).displayValue.toString();
                    final FragmentActivity activity = QRFragment.this.getActivity();

                    // receiveDetections runs on the detector thread, so a code that stays in view
                    // would otherwise be handled on every frame: it is marked as read here, before
                    // the UI thread gets to it. A fragment that has left its activity shows nothing.
                    if (!token.equals(tokenanterior) && activity != null) {
                        // Se leyó un código distinto al anterior
                        tokenanterior = token;
                        final String leido = token;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Mostrar el texto leído
                                qrText.setText(leido);
                                // Acciones extra segun el token leido
                                if (leido.contains("club.restaurant.example") ) {
                                    // Abrir la activity de beneficios
                                    if (QRFragment.this.getActivity() != null &&
                                            QRFragment.this.getActivity().getApplicationContext() != null) {
                                        Intent intent = new Intent(QRFragment.this.getActivity().getApplicationContext(), BeneficiosQRActivity.class);
                                        // Starting from an application context requires
                                        // FLAG_ACTIVITY_NEW_TASK.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        QRFragment.this.getActivity().getApplicationContext().startActivity(intent);
                                    }else if(QRFragment.this.getContext() != null){
                                        Intent intent = new Intent(QRFragment.this.getContext(), BeneficiosQRActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        QRFragment.this.getContext().startActivity(intent);
                                    }
                                }
                            } // run-Runnable
                        }); // runOnUiThread-Runnable

                    } // if-distinto de token
                } // if-detectados

            } // receiveDetection()
        }); // Detector.Processor()
    } // initQR()


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Only the current permission state is checked, whatever the request code or results, so
        // any permission reply starts the camera if access is now granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraView.getHolder());
            } catch (Exception ie) {
                Log.e("CAMERA SOURCE", ie.getMessage());
            }
        }
    }

} // class QRFragment
