/*
 * Inflates the help screen and wires its four text links to activities. The chosen help page is
 * handed over through the shared helpTopic field on the AppController singleton rather than an
 * intent extra, so that field must be written before Helps is started.
 */
package app.garrero;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows four links. FAQ, terms and privacy open Helps with a different helpTopic set
 * beforehand; feedback opens UserFeedback.
 */
public class HelpFragment extends Fragment {

	private HelpInteractionListener listener;
	private String firstArgument;
	private String secondArgument;
	View rootView;
	TextView feedbackLink;
	TextView faqLink;
	TextView termsLink;
	TextView privacyLink;

	/**
	 * The host must implement HelpInteractionListener, or attaching throws a RuntimeException.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof HelpInteractionListener) {
			listener = (HelpInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them both fields stay null.
		if (getArguments() != null) {
			firstArgument = getArguments().getString("param1");
			secondArgument = getArguments().getString("param2");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// All four links come from fragment_help. If the layout lacks one of the ids, findViewById
		// returns null and the setOnClickListener call below throws.
		rootView = inflater.inflate(R.layout.fragment_help, container, false);
		feedbackLink = (TextView) rootView.findViewById(R.id.feedback);
		faqLink = (TextView) rootView.findViewById(R.id.faq);
		termsLink = (TextView) rootView.findViewById(R.id.terms);
		privacyLink = (TextView) rootView.findViewById(R.id.privacy);

		privacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Privacy is topic 3, terms 2 and FAQ 1. Each click writes its number just before
				// starting Helps, so the link tapped last decides the value.
				AppController.getInstance().helpTopic = 3;
				startActivity(new Intent(getActivity(), Helps.class));
			}
		});

		termsLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppController.getInstance().helpTopic = 2;
				startActivity(new Intent(getActivity(), Helps.class));
			}
		});

		faqLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppController.getInstance().helpTopic = 1;
				startActivity(new Intent(getActivity(), Helps.class));
			}
		});

		feedbackLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The feedback link leaves helpTopic as it was.
				startActivity(new Intent(getActivity(), UserFeedback.class));
			}
		});
		return rootView;
	}

	/**
	 * Clears the host reference taken in onAttach.
	 */
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * An empty marker that the host activity must implement; onAttach checks for it.
	 */
	public interface HelpInteractionListener {
	}

}
