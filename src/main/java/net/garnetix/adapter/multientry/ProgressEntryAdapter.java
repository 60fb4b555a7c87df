/*
 * Shows the steps of a StepSequence as numbered rows. Each row is coloured by comparing its index
 * with selectedStep and reachedStep. A tap on a step up to the reached one reports its index and
 * fragment id to the StepClickListener. Both indices start at -1, so nothing is selected or
 * reached until they are set, and no tap gets through. Each setter rebinds every row.
 */
package net.garnetix.adapter.multientry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.StepClickListener;
import net.garnetix.model.sequence.Step;
import net.garnetix.model.sequence.StepSequence;

/**
 * The step bar of the booking flow: number and title of each step. Steps up to the reached one can
 * be tapped; the selected step, the ones done and the ones ahead look different.
 */
public class ProgressEntryAdapter extends RecyclerView.Adapter<ProgressEntryAdapter.StepHolder> {

    private final StepClickListener listener;
    private StepSequence sequence;
    /**
     * -1 means no step reached yet.
     */
    private int reachedStep = -1;
    /**
     * -1 means no step selected.
     */
    private int selectedStep = -1;

    public ProgressEntryAdapter(StepClickListener listener) {
        this.listener = listener;
    }

    public void setSequence(StepSequence sequence) {
        this.sequence = sequence;
        notifyDataSetChanged();
    }

    public void setStep(int reachedStep) {
        this.reachedStep = reachedStep;
        notifyDataSetChanged();
    }

    public void setSelectedStep(int selectedStep) {
        this.selectedStep = selectedStep;
        notifyDataSetChanged();
    }

    @Override
    public StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_step, parent, false);
        return new StepHolder(view);
    }

    @Override
    public void onBindViewHolder(StepHolder holder, int position) {
        Step step = sequence.getSteps().get(position);
        // Step numbers shown to the user start at 1.
        holder.number.setText(String.valueOf(position + 1));
        holder.title.setText(step.getTitle());

        int color;
        // The selected test comes first, so it wins over "done". With reachedStep 3 and
        // selectedStep 1, step 1 is selected, steps 0, 2 and 3 are done, and steps 4 and later are
        // future.
        if (position == selectedStep) {
            color = R.color.step_selected;
        } else if (position <= reachedStep) {
            color = R.color.step_done;
        } else {
            color = R.color.step_future;
        }
        // The same colour is used for the number's background and the title's text.
        holder.number.setBackgroundColor(Garnetix.getClr(color));
        holder.title.setTextColor(Garnetix.getClr(color));
    }

    @Override
    public int getItemCount() {
        // Without a sequence the list has no rows, so binding never runs before setSequence.
        return sequence == null ? 0 : sequence.size();
    }

    class StepHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView number;
        private final TextView title;

        StepHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.step_number);
            title = itemView.findViewById(R.id.step_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Ignores taps on a row that is being removed and taps past the reached step. With
            // reachedStep -1, every tap is ignored.
            if (position == RecyclerView.NO_POSITION || position > reachedStep) return;
            listener.onStepClick(position, sequence.getSteps().get(position).getFragmentID());
        }
    }
}
