package unnamed;

/**
 * Listener of a RecordStore: told when the user dismisses a note.
 */
public interface ResumableScreen {

	/**
	 * The note with this id was dismissed with its button.
	 */
	void onRecordSaved(long id);

}
