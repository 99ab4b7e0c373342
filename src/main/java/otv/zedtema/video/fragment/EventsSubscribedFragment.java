package otv.zedtema.video.fragment;

/**
 * The same base as OtvFragment under the name the player and program fragments use.
 */
public abstract class EventsSubscribedFragment extends OtvFragment {
}
