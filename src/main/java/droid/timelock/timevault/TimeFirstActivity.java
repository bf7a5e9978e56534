/*
 * Acts as an entry screen that at once replaces itself with ClockLockActivity.
 */
package droid.timelock.timevault;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;

public class TimeFirstActivity extends BaseActivity
{
  private void openClock()
  {
    // finish comes before startActivity so this screen leaves no entry on the back stack.
    finish();
    startActivity(new Intent(this, ClockLockActivity.class));
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    openClock();
  }
}
