package no.melnebex.views.tag;

import java.util.List;

/** Told after every tap on a tag, with the positions of all selected tags in ascending order. */
public interface OnTagSelectListener {
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
