/*
 * Shows a banner slider of three drawable slides whose width is set to the screen width in pixels.
 * onAttach accepts only a host that implements HowWeWorkListener and throws a RuntimeException
 * otherwise; onDetach drops the stored reference. onCreate reads the two argument strings when
 * arguments exist and leaves them null otherwise.
 */
package app.garrero;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ss.com.bannerslider.banners.DrawableBanner;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HowWeWorkFragment.HowWeWorkListener} interface
 * to handle interaction events.
 */
public class HowWeWorkFragment extends Fragment {
    View rootView;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String paramOne;
    private String paramTwo;

    private HowWeWorkListener listener;

    /**
     * The system needs a public no-argument constructor to recreate the fragment.
     */
    public HowWeWorkFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HowWeWorkListener) {
            listener = (HowWeWorkListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_how_we_work, container, false);
        BannerSlider bannerSlider = (BannerSlider) rootView.findViewById(R.id.banner_slider);
        // The slider is sized before any banner is added, using the display width in pixels.
        bannerSlider.set_width(getResources().getDisplayMetrics().widthPixels);
        // Slides are added in this order, which sets the order in which they appear.
        bannerSlider.addBanner(new DrawableBanner(R.drawable.worka));
        bannerSlider.addBanner(new DrawableBanner(R.drawable.workb));
        bannerSlider.addBanner(new DrawableBanner(R.drawable.workc));
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Has no methods; implementing it is only what lets a host pass the check in onAttach.
     */
    public interface HowWeWorkListener {
    }


}
