/*
 * Shows a PDF app in a window with a title bar and a close button. onCreateView inflates the
 * layout, keeps the title view and PDFView, and wires the close button to a confirmation dialog.
 * Yes on that dialog asks ElbeLorMain to close the running PDF app. loadPDF and setWindowTitle
 * rely on those views, so they may only be called after onCreateView.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * Shows a PDF app inside the main window with a title bar and a close button. The host activity
 * must be ElbeLorMain.
 */
public class PdfAppWindowViewFragment extends Fragment {

    /**
     * Null until onCreateView, so setWindowTitle needs the view created first.
     */
    private TextView windowTitle = null;
    /**
     * Assigned in onCreateView; loadPDF dereferences it.
     */
    PDFView pdfview = null;

    public PdfAppWindowViewFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.pdf_app_window_view_fragment, container, false);
        this.windowTitle = (TextView)v.findViewById(R.id.window_title);

        pdfview = (PDFView)v.findViewById(R.id.pdfView);

        ImageButton barCloseButton = (ImageButton)v.findViewById(R.id.barclose_button);
        // Yes closes the current PDF app through the host activity; No and the non-cancellable
        // dialog leave it open.
        barCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.warning)
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setCancelable(false)
                        .setNegativeButton(R.string.label_no, null)
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((ElbeLorMain)getActivity()).closeCurrentRunningApp(ApplicationInfo.ApplicationMode.PDF);
                            }
                        })
                        .create()
                        .show();
            }
        });
        return v;
    }

    public void loadPDF(File pdf) {
        // fromFile only configures the source, and load() starts rendering the document into the
        // view.
        this.pdfview.fromFile(pdf).load();
    }

    public void setWindowTitle(String value) {
        windowTitle.setText(value);
    }
}
