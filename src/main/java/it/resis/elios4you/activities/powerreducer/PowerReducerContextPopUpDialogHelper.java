package it.resis.elios4you.activities.powerreducer;

import it.resis.elios4you.activities.PopUpDialogHelper;

/**
 * The power reducer menu: 0 off, 2 boost, 3 automatic, 4 scheduler, 6 configuration, 7 icon.
 */
public class PowerReducerContextPopUpDialogHelper extends PopUpDialogHelper {
}
