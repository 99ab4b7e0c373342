package otv.zedtema.video.activity;

/**
 * The same base as OtvActivity under the name the full-screen player uses.
 */
public abstract class BaseActivity extends OtvActivity {
}
