package droid.timelock.timevault;

import android.content.Intent;
import android.os.Bundle;

import app.base.a_2;

public class TimeFirstActivity extends a_2
{
  /**
   * Closes itself before opening the clock, so it never stays in the back stack.
   */
  private void openClock()
  {
    finish();
    startActivity(new Intent(this, TimeClockActivity6.class));
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    openClock();
  }
}
