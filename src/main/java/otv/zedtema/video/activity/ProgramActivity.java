/*
 * Hosts the program guide pager fragment directly in the window's content view, with no layout of
 * its own.
 */
package otv.zedtema.video.activity;

import android.os.Bundle;

import otv.zedtema.video.fragment.ChannelsProgramsPagerFragment;

/**
 * The program guide: one page of programs per channel, paged by ChannelsProgramsPagerFragment.
 */
public class ProgramActivity extends OtvActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after re-creation the fragment manager brings the pager
        // back itself, so it is not added twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChannelsProgramsPagerFragment())
                    .commit();
        }
    }
}
