package unnamed;

import com.nokia.mid.ui.theme.Theme;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Screen listing the push registration entries as check rows that can be toggled and saved. <p>
 * Layout inserts three parts in the following order: <ol><li>Static description text
 * <li>Separator <li>ItemList with entries (or a text if there are no entries)</ol>
 */
public final class ProbeListScreen extends BaseScreen implements ActionHandler, CommandListener {
	/** Timeout for the confirmation dialog. */
	private static final int CONFIRMATION_TIMEOUT = Alert.FOREVER;

	/** The underlying MIDlet instance, used for obtaining resources. */
	private MIDlet midlet = null;
	
	/** Reference to the previous screen, for back operations. */
	private Displayable previousScreen = null;
	
	/** Save command. */
	private Command saveCommand = null;
	
	/** Back command. */
	private Command backCommand = null;
	
	/** Open command. */
	private Command openCommand = null;
	
	/** Command slot that is only cleared on disposal. */
	private Command unusedCommand = null;
	
	/** Confirmation command that leaves the screen without saving. */
	private Command yesCurCmd = null;
	
	/** Confirmation command that saves the changes and leaves the screen. */
	private Command noCurCmd = null;

	/** List displaying the entries. */
	private ItemList itemList = null;
	
	/** Model for the entry list. */
	private ItemList2 itemModel = null;
	/** Flag to reflect user interface behavior. */
	private final boolean nonTouch;
	/** Preferred height of text rows. */
	private int rowHeight;
	/** Y offset of form body items. */
	private int yOffset = 0;
	
	/** Color used for static text. */
	private int highlightColor;
	
	/** Preferred width of body items. */
	private int itemWidth;
	/** Common horizontal margin. */
	private int xMargin;
	/** Display handle. */
	private Display display;

	/**
	 * Creates a new push registry management screen.
	 *
	 * @param midlet MIDlet instance, used for obtaining attributes etc.
	 * @param previous reference to the previous screen
	 */
	public ProbeListScreen(MIDlet midlet, Displayable previous) {
		super(false);
        setTitle(Strings.get(27));
		
		this.previousScreen = previous;
		this.midlet = midlet;
		
		// Only the exact app property value "true" selects non-touch behaviour; a missing property
		// gives false.
		nonTouch = "true".equals(midlet.getAppProperty("non-touch"));
		
		this.display = Display.getDisplay(midlet);
		UiMetrics metrics = UiMetrics.getInstance();
		xMargin = metrics.getHorizontalPadding();
		
		highlightColor = Display.getDisplay(midlet).getColor(Display.COLOR_FOREGROUND);
		// Body items span the screen width minus padding on both sides, e.g. a 240-pixel screen
		// with 8-pixel padding gives 224.
		itemWidth = getWidth() - 2 * metrics.getHorizontalPadding();
		if (MidletInfo.isRtl()) {
			rowHeight = 24;
		} else {
			rowHeight = 20;
		}

		// Description text
		Item2 description = new TextBlock(highlightColor, UiMetrics.getInstance().getFont(), Strings.get(16), itemWidth, rowHeight, true);
		description.setSize(xMargin, yOffset);
		description.setVisible(true);
		getContainer().addItem(description);
		// Each part is placed at yOffset and then pushes yOffset down by its own height, so the
		// parts must be added in layout order.
		this.yOffset = this.yOffset + description.bounds.height;
		
		// Separator: height and margins come from the theme resources
		ResourceTable resources = ThemeResources.getInstance();
        int seperator_height = resources.getInt(16777229);
        int separatorTopMargin = resources.getInt(16777227);
        int separatorBottomMargin = resources.getInt(16777228);
		
		Item2 seperatorItem = new Item2(itemWidth, seperator_height);
		
		Theme theme = GraphicsUtils.getActiveTheme2();
		int itemHighLightColor;
		if(theme != null) {
			itemHighLightColor = GraphicsUtils.getThemeColor(theme, "list", "itemHighLight");
		}
		else {
			itemHighLightColor = Display.getDisplay(this.midlet).getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
		}
		// Subtracting 0x1000000 keeps the low 24 bits and lowers the top byte by one, e.g.
		// 0xFF3366CC becomes 0xFE3366CC.
		int iSeperatorColor = itemHighLightColor - 0x1000000;
		seperatorItem.setBackgroundColor(iSeperatorColor);
		seperatorItem.setVisible(true);
		// The assignment inside the call places the separator below its top margin and also moves
		// yOffset there; the next statement adds the separator height and the bottom margin.
		seperatorItem.setSize(xMargin, this.yOffset += separatorTopMargin);
		getContainer().addItem(seperatorItem);
		
		this.yOffset = this.yOffset + seperator_height + separatorBottomMargin;
		
        // Without entries only a text row is shown, and itemList and itemModel stay null; later
        // code checks them before use.
        if (OmbServer.getInstance().getManager().getEntryCount() > 0) {
            resources = ThemeResources.getInstance();
            int itemHeight = resources.getInt(16777216);
            int verticalSpacing = resources.getInt(16777217);
            
            itemModel= new ItemList2(itemHeight, verticalSpacing);
            itemList = new ItemList(2, itemModel, this);
            itemList.disableClipping(false);
            
            int availHeight = getHeight() - yOffset;
            // Caches two rows beyond those that fit whole, e.g. 200 pixels left with 30-pixel
            // items and 10-pixel spacing gives 200 / 40 + 2 = 7.
            int visibleRows  = availHeight / (itemHeight + verticalSpacing) + 2;
            itemList.setItemCache(visibleRows, false, true);
            itemList.setSize(0, yOffset + verticalSpacing);
            itemList.resize(getWidth(), getHeight() - yOffset);
            itemList.requestRefresh(true);           
            itemList.setVisible(true);
           
            // Without touch input, open and save are commands from the start; on touch devices the
            // save command is added on the first toggle in handle().
            if (nonTouch) { 
                itemList.disableWrapAround(false);
                itemList.markAutoSelect(true);
                itemList.markInteractive(true);                
                itemList.setFocused(true);
                if (openCommand == null) {
                    openCommand = new Command(Strings.get(31),Command.OK, 1);
                    addCommand(openCommand);
                }
                if (saveCommand == null) {
                    saveCommand = new Command(Strings.get(29),Command.OK, 2);
                    addCommand(saveCommand);
                }
            }
            else {
                setFlags(797);
                itemList.setSelectionListenerWithMask(this, 769);
            }
        
            getContainer().addItem(itemList);
            
            // Runs only after itemList and itemModel exist, since each row is parented to the list
            // and added to the model.
            buildItems();
        }
        else {
            Item2 item = new TextBlock(highlightColor, Font.getDefaultFont(), Strings.get(2), itemWidth, rowHeight, true);
            item.setSize(xMargin, yOffset);
            item.setVisible(true);
            getContainer().addItem(item);
        }        
        
		// The back command is added in both branches, so the screen can always be left.
		backCommand = new Command(Strings.get(34),Command.BACK, 0);
		addCommand(backCommand);
		
		setCommandListener(this);
	}

	/**
	 * Fills the list model with the entries, sorted by name.
	 */
	private void buildItems() {
		
		// Insertion sort on the upper-cased localized name. A name equal to an existing one goes
		// before it, so among equal names the later entry comes first.
		final OmbPushManager manager = OmbServer.getInstance().getManager();
		PushRegistration [] entries = manager.getEntries();

		Vector sortedEntryVec=new Vector();

		for (int loop = 0; loop < entries.length; loop++) {
			PushRegistration newEntry = entries[loop];
			String name = newEntry.getLocalizedMidletName();
			
			int newSize = sortedEntryVec.size();
			int index=0;

			while (index < newSize) {
				PushRegistration even = ((PushRegistration) sortedEntryVec.elementAt(index));
				String entryName = even.getLocalizedMidletName();
				if (name.toUpperCase().compareTo(entryName.toUpperCase()) <= 0) {
					sortedEntryVec.insertElementAt(newEntry, index);
					break;
				}			
				index++;
			}
				
			// When no insertion happened the loop ended with index equal to the size, so the entry
			// is appended; an insertion grows the size past index.
			if (index >= sortedEntryVec.size()) {
				sortedEntryVec.addElement(entries[loop]);
			}
		}
	
		
		for(int i=0;i<sortedEntryVec.size();i++){
			
			    PushRegistration entry = (PushRegistration)sortedEntryVec.elementAt(i);
			    
				CheckRow row = new CheckRow(entry, getWidth(),nonTouch);				
				row.setParent(itemList);
				itemModel.addItem(row);
		}
		
		
		// Select first item when UI is non-touch.
		
		if (nonTouch && entries.length > 0) {
			// The first row gets the initial selection only without touch input and only when
			// there is at least one entry.
			itemList.selectItem(0);                    
		}
	}
	
	
	/**
	 * Releases resources allocated to the screen.
	 */
	public final void disposeScreen() {
        super.disposeScreen();
        
		if (this.backCommand != null) {
			removeCommand(this.backCommand);
		}
		
		if (this.saveCommand != null) {
			removeCommand(this.saveCommand);
		}
		if (this.openCommand != null) {
			removeCommand(this.openCommand);
		}
		if (this.yesCurCmd != null) {
			removeCommand(this.yesCurCmd);
		}
		if (this.noCurCmd != null) {
			removeCommand(this.noCurCmd);
		}
		
		// Nulling the fields keeps a late command from matching any branch in commandAction.
		this.backCommand = null;
		this.saveCommand = null;
		this.openCommand = null;
		this.unusedCommand = null;
		this.yesCurCmd = null;
		this.noCurCmd = null;
		
		setCommandListener(null);
	
		if (this.itemList != null) {
			this.itemList.clearSelectionListener(null);
			this.itemList = null;
		}
		
		this.previousScreen = null;
	}
	
	/**
	 * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
	 */
	public final void commandAction(final Command c, final Displayable d) {
		
		if (c == this.backCommand) {
			// Leaving asks for confirmation only if at least one row is in its checked state; with
			// no list model it returns directly.
			boolean changes = false;
			
			if (itemModel != null) {
                for (int i = 0; i < itemModel.size() ; i++) {
                    if (((CheckRow) itemModel.getItem(i)).isCheckedState()) {
                        changes = true;
                        break;
                    }
                }
			}
				
			if (changes) {

				Alert alert_ = new Alert(null, Strings.get(3), null, AlertType.CONFIRMATION);

				// The CANCEL command leaves without saving, the OK command saves and then leaves;
				// both are handled by this listener.
				yesCurCmd = new Command(Strings.get(32),Command.CANCEL, 1);
				noCurCmd = new Command(Strings.get(26),Command.OK, 0);

				alert_.addCommand(noCurCmd);
				alert_.addCommand(yesCurCmd);

				// With Alert.FOREVER the dialog stays until one of its commands is chosen.
				alert_.setTimeout(CONFIRMATION_TIMEOUT);
				alert_.setCommandListener(this);

				// The empty Form is only the screen the alert would return to; both alert commands
				// switch to the previous screen through this listener.
				display.setCurrent(alert_, new Form(""));
			} else {
				returnToPrevious();
			}			
		} else if (c == this.openCommand) {
			// -1 means no row is selected, in which case nothing is opened.
			final int SelectedIndex = this.itemList.getSelectedIndex();
			if (this.itemList != null && SelectedIndex != -1) {
				ToggleForm form = null;
				CheckRow selected = ((CheckRow) itemModel.getItem(itemList.getSelectedIndex()));
				form = new ToggleForm(selected, midlet, this);
				Display.getDisplay(midlet).setCurrent(form);
			}
		} else if (c == this.saveCommand || c == this.noCurCmd) {
			// Saving and the confirmation's save option share one path, which also leaves the
			// screen.
			saveSelection();
		} else if (c == this.yesCurCmd) {
			returnToPrevious();
		}
	}
	
	/**
	 * Confirms the modifications in the list.
	 */
    private void saveSelection() {
    	// Only rows in their checked state count: state 1 queues the entry for removal, state 0
    	// for addition, and other states are skipped.
    	if (this.itemList != null) {
    		final OmbPushManager manager = OmbServer.getInstance().getManager();
    		Vector addVec = null;
    		Vector delVec = null;
    		for (int i = 0; i < itemModel.size(); i++) {
                final CheckRow row = ((CheckRow) itemModel.getItem(i));
                final short state = row.getCheckState();
                if (row.isCheckedState()) {
                    if (state == 1) {
                        if (delVec == null) {
                            delVec = new Vector();
                        }
                        delVec.addElement(row.getEntry());
                    } else if (state == 0) {
                        if (addVec == null) {
                            addVec = new Vector();
                        }
                        addVec.addElement(row.getEntry());
                    }
                }
            }
    		// The vectors are created on first use, so a null one means nothing of that kind;
    		// updateBadges may get one of them null but is skipped when both are.
    		if (addVec != null || delVec != null) {
    			manager.updateBadges(addVec, delVec);
    		}
    	}
    
        // The screen is left in every case, also when there was no list.
        returnToPrevious();
	}
	
	
	/**
	 * Returns to the previous screen.
	 */
	private void returnToPrevious() {
		// The previous screen is read before disposeScreen() clears the field, and it is shown
		// before this screen is disposed.
		final Displayable prev = this.previousScreen;
		
		Display.getDisplay(midlet).setCurrent(prev);
		
		disposeScreen();
	}

	/**
	 * Handles events forwarded from the item list: a tap toggles the row, the other two events
	 * switch its highlight on and off.
	 */
	public final boolean handle(int eventId, final ListItem item, KeyEvent e) {
	        // Returns true only for CheckRow items with one of the three handled actions.
	        boolean done = false;
	        if (item instanceof CheckRow) {
	            final CheckRow row = ((CheckRow) item);
	            int eventType = e.getType();
	            if (eventType == 1) {
	                row.toggle();
	                // Touch devices get the save command on the first toggle; without touch it
	                // already exists.
	                if (saveCommand == null) {
	                	
	                    saveCommand = new Command(Strings.get(29),Command.OK, 1);
	                    addCommand(saveCommand);
	                }
	                
	                // The cached rendering of the row is dropped so the toggled state is drawn.
	                itemList.releaseCachedItem(eventId);
	                itemList.notifyOwner();
	                
	                done = true;
	            }
	            else if (eventType == 256) {
	                row.applyHighlight(true);
	                itemList.releaseCachedItem(eventId);   // Invalidate cached, highlighted item
	    	        done = true;            
	                }
	            else if (eventType == 512) {
	                row.applyHighlight(false); 
	                itemList.releaseCachedItem(eventId);   // Invalidate cached, normal item
	    	        done = true;            
	                }
	        }
	        
	        return done;
		}
}
