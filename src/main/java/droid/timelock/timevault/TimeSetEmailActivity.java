/*
 * Collects an email address and saves it as "regEmail" in the default shared preferences,
 * returning RESULT_OK only after it passes isValidEmail. The field is prefilled from device
 * accounts whose names look like email addresses, with duplicates removed. Unless the intent's
 * "fromReset" flag is set, the first of these is shown; with the flag set, a saved address is
 * shown instead. Tapping a listed address copies it into the field. When no account matches, the
 * list and its label are hidden.
 */
package droid.timelock.timevault;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class TimeSetEmailActivity extends Activity {

	EditText emailField;
	SharedPreferences.Editor prefsEditor;

	private boolean isValidEmail(String mail) {
		Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		return emailPattern.matcher(mail).matches();
	}

	boolean fromReset;
	AdManager adBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		fromReset = getIntent().getBooleanExtra("fromReset", false);
		setContentView(R.layout.activity_set_email);

		final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
		adBanner = new AdManager();
		adBanner.loadBanner(getApplicationContext(), adContainer, false, com.google.android.gms.ads.AdSize.SMART_BANNER);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeSetEmailActivity.this.onBackPressed();
			}
		});

		ImageButton nextBtn = (ImageButton) findViewById(R.id.btn_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed before checking, so an entry of only spaces counts as empty.
				String	email = emailField.getText().toString().trim();
				if(email.length()<1||!isValidEmail(email)){
					Toast.makeText(getApplicationContext(), "Please enter valid mail address", Toast.LENGTH_LONG).show();
					return;
				}

				// prefsEditor is assigned later in onCreate, but no click can run before onCreate
				// returns.
				prefsEditor.putString("regEmail",email);
				// commit writes synchronously, so the address is stored before the result is set
				// and the screen closes.
				prefsEditor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		((TextView) findViewById(R.id.textView2)).setTypeface(velrezo.applock.AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(velrezo.applock.AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(velrezo.applock.AppLockUtils.typeface);

		emailField = (EditText) findViewById(R.id.editText1);
		// Accounts are filtered with the platform pattern rather than isValidEmail, so a prefilled
		// address is still checked on Next.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();

		ArrayList<String> possibleEmailarrList = new ArrayList<String>();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches())

				possibleEmailarrList.add(account.name);
		}
		// The HashSet drops duplicates but not their order, so the "first" address below is the
		// set's iteration order, not the accounts'.
		HashSet<String> setEmails=new HashSet<String>(possibleEmailarrList);
		possibleEmailarrList.clear();
		possibleEmailarrList.addAll(setEmails);
		ListView listView = (ListView) findViewById(R.id.listView1);
		if (!possibleEmailarrList.isEmpty()) {
			if (!fromReset) {
				emailField.setText(possibleEmailarrList.get(0));
			}
			else{
				// The "" default fails the length test, so the field stays empty when nothing was
				// saved.
				if(prefs.getString("regEmail", "").length()>2)
					emailField.setText(prefs.getString("regEmail", ""));
			}

			ArrayAdapter<String> emailAdpater=new ArrayAdapter<String>(getApplicationContext(), R.layout.tv_email_raw_item, possibleEmailarrList);
			listView.setAdapter(emailAdpater);
			listView.setOnItemClickListener(new EmailItemClickListener(possibleEmailarrList));
		}else{
			if(prefs.getString("regEmail", "").length()>2)
				emailField.setText(prefs.getString("regEmail", ""));
			listView.setVisibility(View.GONE);
			findViewById(R.id.textView4).setVisibility(View.GONE);

		}
	}
	/**
	 * Indexes the same list the adapter shows, so a row's position gives its address.
	 */
	class EmailItemClickListener implements AdapterView.OnItemClickListener{
		private final ArrayList<String> emails;
		EmailItemClickListener(ArrayList<String> possibleEmailarrList){
			emails = possibleEmailarrList;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			emailField.setText(emails.get(position));
		}
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
							 AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

}
