/*
 * Lets the user pick an installed app from a list in a DialogFragment. The progress view shows
 * until ApplicationAdapter2 reports that its data has loaded, and then the list appears. Tapping
 * an item passes its ApplicationInfo to the listener and dismisses the dialog, while cancel only
 * dismisses it. The listener is set only through newInstance.
 */
package net.dalmetia.mr2.material.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import net.dalmetia.mr2.ApplicationInfo;
import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.adapters.ApplicationAdapter2;

public class AppChooserDialog extends DialogFragment {

    private DialogResultListener dialogResultListener;
    private ListView listView;
    private Button cancel;

    public interface DialogResultListener {
        public void onAppChosen(final ApplicationInfo item);
    }

    /**
     * Must run before initAppListView, whose load callback uses listView and progress.
     */
    private void findViews(final ViewGroup parent) {
        listView = (ListView) parent.findViewById(R.id.listView);
        cancel = (Button) parent.findViewById(R.id.cancel);
        progress = parent.findViewById(R.id.progress);
    }

    /**
     * The adapter's completion callback swaps the progress view for the list.
     */
    private void initAppListView(final ViewGroup root) {
        listView.setAdapter(new ApplicationAdapter2(root.getContext(),
                new ApplicationAdapter2.OnLoadedDataCompleteListener() {
                    @Override
                    public void onLoadedDataComplete() {
                        listView.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    }
                }));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(
                                                    final AdapterView<?> parent,
                                                    final View view,
                                                    final int position,
                                                    final long id
                                            ) {
                                                // The item comes from the adapter at the tapped
                                                // position. The listener receives it before the
                                                // dialog is dismissed.
                                                final ApplicationInfo item =
                                                        (ApplicationInfo) listView
                                                                .getAdapter()
                                                                .getItem(position);
                                                dialogResultListener.onAppChosen(item);
                                                dismiss();
                                            }
                                        }
        );
    }

    /**
     * The only place the listener is set. A dialog built any other way closes itself in onCreate.
     */
    public static AppChooserDialog newInstance(final DialogResultListener listener) {
        AppChooserDialog dialog = new AppChooserDialog();
        dialog.dialogResultListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not kept when the system recreates the dialog, so a recreated one closes.
        if (dialogResultListener == null) {
            dismiss();
        }
    }

    private View progress;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        // The title comes from the application-wide context rather than this fragment's context.
        getDialog().setTitle(MRApp.appContext.getString(R.string.appchooser_dialog_title));
        final ViewGroup root =
                (ViewGroup) inflater.inflate(R.layout.material_listview_dialog, container, false);

        findViews(root);
        initAppListView(root);
        setCancelButtonAction();

        return root;
    }

    private void setCancelButtonAction() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    final View v
            ) {
                dismiss();
            }
        });
    }


}
