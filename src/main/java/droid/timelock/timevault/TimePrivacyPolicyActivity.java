/*
 * Shows the privacy policy in a WebView, with a progress dialog up while it loads. When
 * ConnectionDetector reports a connection, the page is fetched from the web. Otherwise a copy
 * bundled in the app's assets is loaded, and a toast asks the user to connect. The WebViewClient
 * dismisses the dialog when a page finishes and shows any load error's description as a toast.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class TimePrivacyPolicyActivity extends Activity {

	ImageView backButton;
	WebView webView;
	ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		loadingDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loadingDialog.setMessage("Please wait...");
		// Both flags let the user dismiss the dialog without waiting for the page, by back or by
		// touching outside it.
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);
		

		backButton = (ImageView) findViewById(R.id.fback);
		webView = (WebView) findViewById(R.id.webView1);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePrivacyPolicyActivity.this.onBackPressed();
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		// Captured as final so the anonymous client can use it as the toast context.
		final Activity activity = TimePrivacyPolicyActivity.this;
		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}

		});
		// The connection check alone chooses between the web page and the bundled asset.
		if (ConnectionDetector.getInstance(getApplicationContext()).isConnected(getApplicationContext())) {
			loadingDialog.show();
			// If loadUrl throws, the dialog is dismissed here, because onPageFinished would never
			// run to close it.
			try{
				
				webView.loadUrl("https://policy.example/Privacy_Policy.html");
			}catch(Exception ex)
			{				
				
				loadingDialog.dismiss();
			}
		} else {
			loadingDialog.show();
			try {				
				webView.loadUrl("file:///android_asset/Privacypolicy.html");
			}catch (Exception e){
				loadingDialog.dismiss();
			}

			Toast.makeText(getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();

		}

	}

	@Override
	protected void onDestroy() {
		// A page still loading leaves the dialog up; it goes with this screen's window.
		loadingDialog.dismiss();
		super.onDestroy();
	}

}
