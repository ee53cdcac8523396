/*
 * Shows a tappable list of the titles in the handbook string array, with a back button that closes
 * the screen. Tapping row N looks up title N in the same array and opens a dialog with that title
 * and a fixed message. The message is chosen by the saved language and has tappable links. Because
 * both createList and the click listener read the same array in the same order, the tapped index
 * always matches its title.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.dina.ui.model.Item;
import br.com.dina.ui.widget.UITableView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class HandbookActivity extends BaseHSEQActivity {

	UITableView tableView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.handbookactivity);
		
		tableView = (UITableView) findViewById(R.id.tableView);
		createList();
		// commit is called after createList has added every item, so the table is built from the
		// full list.
		tableView.commit();

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	private class CustomClickListener implements UITableView.ClickListener {
		
        @Override
        public void onClick(int index) {
      	  // The index passed in is the row position, which matches the array position because
      	  // createList added rows in array order.
      	  String[] arrayFromStringRes = getResources().getStringArray(R.array.handbook);
      	  String choice = arrayFromStringRes[index];
      	  showInfoDialog(1, choice);
        }

	}
	
    private void createList() {
    	String[] arrayFromStringRes = getResources().getStringArray(R.array.handbook);
		CustomClickListener listener = new CustomClickListener();
		// One listener serves all rows and tells them apart only by index.
		tableView.setClickListener(listener);
		
		for (int i = 0; i < arrayFromStringRes.length; i++) {
			Item it = new Item(arrayFromStringRes[i]);
			// A null summary leaves each row with just its title.
			it.setSummary(null);
			tableView.addItem(it);
		}
	}
    
    private void showInfoDialog(int index, String choice) {
    	LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog, not this activity, hosts the view.
        View view = inflater.inflate(R.layout.view_textview, null);
        TextView content = (TextView) view.findViewById(R.id.TV_content);
        // Without LinkMovementMethod the anchors produced by Html.fromHtml would show as styled
        // text but could not be tapped.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE); 
        // Only the stored value "no" selects the Norwegian text; null or any other value falls
        // back to English.
        if(lang != null && lang.equals("no")) {
	        content.setText(Html.fromHtml("I bedriftstilpassede versjoner av HSEQ Free kan man I tillegg til å få tilpasset egne HMSK-rapporteringsrutiner også inkludere bl.a. HMS-/kvalitetshåndboken. Mulighetene er nærmest uendelige! Ta kontakt på <a href=\"mailto:post@hseq-app.example\">post@hseq-app.example</a> eller se <a href=\"http://www.hseq-app.example\">www.hseq-app.example</a> for mer informasjon." ) );
        } else {
        	content.setText(Html.fromHtml("In customised versions of the app, you may add e.g. your own HSEQ-manual / handbook in addition to your HSEQ reporting systematics. The possibilities are more or less endless! Contact us at <a href=\"mailto:post@hseq-app.example\">post@hseq-app.example</a> or have a look at <a href=\"http://www.hseq-app.example\">www.hseq-app.example</a> to find out more." ) );
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);	
        // The OK listener does nothing itself; tapping a positive button closes an AlertDialog on
        // its own.
        builder.setTitle(choice).setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	      builder.setView(view);
	      AlertDialog alert = builder.create();
	      alert.show();
    }
}
