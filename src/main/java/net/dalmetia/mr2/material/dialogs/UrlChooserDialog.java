/*
 * Lets the user pick a web page, either by typing an address or by tapping a bookmark, and returns
 * it as a WebPageInfo through a DialogResultListener when Save is pressed. The shared webPageInfo
 * field is the result being built. One text watcher copies the typed text into its url and enables
 * Save only when a host can be parsed. A second watcher derives its name from that host, and a
 * bookmark tap swaps in the bookmark's own object. onCreateView reveals the URL field and Save
 * button in the shared list-dialog layout and wires these pieces together.
 */
package net.dalmetia.mr2.material.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URI;
import java.net.URISyntaxException;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.adapters.WebPageBookmarkAdapter2;
import net.dalmetia.mr2.datastore.WebPageInfo;

public class UrlChooserDialog extends DialogFragment {

	private Button     save;
	private EditText   urlField;

	private ListView listView;
	private Button   cancel;
	private View     progress;
	private DialogResultListener dialogResultListener;
	/**
	 * Starts as a new empty object; the watchers and bookmark taps then fill or replace it, and
	 * Save hands over whatever it holds at that moment.
	 */
	WebPageInfo webPageInfo = new WebPageInfo();

	private void findViews ( ViewGroup viewgoup ) {
		listView = ( ListView )viewgoup.findViewById( R.id.listView );
		cancel = ( Button )viewgoup.findViewById( R.id.cancel );
		save = ( Button )viewgoup.findViewById( R.id.save );
		urlField = ( EditText )viewgoup.findViewById( R.id.urlField );
		progress = viewgoup.findViewById( R.id.progress );
	}

	/**
	 * Get the hostname from the url.
	 *
	 * @throws URISyntaxException
	 */
	public static String getDomainName ( String url ) throws URISyntaxException {
		// Malformed input throws URISyntaxException here; a string that parses but has no host,
		// such as a bare word, gives a null host, and the startsWith call below then throws
		// NullPointerException.
		URI uri = new URI( url );
		String domain = uri.getHost();
		return domain.startsWith( "www." ) ? domain.substring( 4 ) : domain;
	}

	private void initBookmarkListView ( ViewGroup viewgoup ) {

		listView.setAdapter( new WebPageBookmarkAdapter2( viewgoup.getContext(),
				new WebPageBookmarkAdapter2.OnLoadedDataCompleteListener() {
					@Override
					public void onLoadedDataComplete () {

						// Runs when the adapter reports its data loaded, swapping the progress
						// view for the list.
						listView.setVisibility( View.VISIBLE );
						progress.setVisibility( View.GONE );
					}
				} ) );

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {

				// The tapped bookmark object replaces webPageInfo, so its own name is kept and
				// later edits to the field write into that object.
				webPageInfo = ( WebPageInfo )listView.getAdapter().getItem( position );

				// The host-name watcher is detached while the text is set, so it cannot overwrite
				// the bookmark's name with the bare domain; the url validator stays attached, so
				// url is copied and Save is enabled or disabled as usual.
				urlField.removeTextChangedListener( textChangeHostNameFetcher );
				urlField.setText( webPageInfo.url );
				urlField.addTextChangedListener( textChangeHostNameFetcher );
			}
		} );

	}

	public static UrlChooserDialog newInstance ( DialogResultListener dialogResultListener ) {
		UrlChooserDialog urlChooserDialog = new UrlChooserDialog();
		urlChooserDialog.dialogResultListener = dialogResultListener;
		return urlChooserDialog;
	}

	private void setCancelButtonAction () {
		cancel.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick ( View view ) {
				dismiss();
			}
		} );
	}

	/**
	 * Try to get a hostname string from a address. Return true on success, false otherwise.
	 */
	public static boolean validateUrl ( String address ) {
		// Any exception from getDomainName, including the null-host case, leaves result false, so
		// valid here means that a host could be extracted.
		boolean result = false;
		try {
			getDomainName( address );
			result = true;

		} catch ( Exception e ) {
		}
		return result;
	}

	private TextWatcher textChangeUrlValidator = new TextWatcher() {
		@Override
		public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
		}

		@Override
		public void onTextChanged ( CharSequence s, int start, int before, int count ) {
		}

		@Override
		public void afterTextChanged ( Editable s ) {

			// url follows the raw text even when it is invalid; only the Save button reflects
			// validity.
			webPageInfo.url = s.toString();
			save.setEnabled( validateUrl( s.toString() ) );
		}
	};
	private TextWatcher textChangeHostNameFetcher = new TextWatcher() {
		@Override
		public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
		}

		@Override
		public void onTextChanged ( CharSequence s, int start, int before, int count ) {
		}

		@Override
		public void afterTextChanged ( Editable s ) {
			try {
				webPageInfo.name = getDomainName( s.toString() );
			} catch ( Exception e ) {
				// dont override name if cant parse url.
			}
		}
	};

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The listener is not kept when the system recreates the dialog, so a recreated one closes.
		if ( dialogResultListener == null ) {
			dismiss();
		}
	}

	@Override
	public View onCreateView ( LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState ) {

		getDialog().setTitle( MRApp.appContext.getString( R.string.urlchooser_dialog_title ) );

		ViewGroup viewGroup = ( ViewGroup )inflater.inflate( R.layout.material_listview_dialog, container, false );

		findViews( viewGroup );
		urlField.setVisibility( View.VISIBLE );
		save.setVisibility( View.VISIBLE );
		// The validator is added before the host-name watcher, so on each edit url is updated
		// before name.
		urlField.addTextChangedListener( textChangeUrlValidator );
		urlField.addTextChangedListener( textChangeHostNameFetcher );

		initBookmarkListView( viewGroup );

		setCancelButtonAction();

		save.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick ( View view ) {
				// Passes the same object the watchers and bookmark taps have been filling, then
				// closes the dialog.
				dialogResultListener.onUrlChosen( webPageInfo );
				dismiss();
			}
		} );

		return viewGroup;
	}

	public static interface DialogResultListener {
		public void onUrlChosen ( WebPageInfo webPageInfo );
	}
}
