package com.tibco.cfg.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Perform an action on the windows menu.
 */
class WindowsAction
	extends ConfigurationAction
{
	/** Debug output flag; TRUE if debug output is enabled, FALSE if not. */
	private static final boolean debugFlag = false;

	/** This bound property is set when the list of windows changes. */
	static final String WINDOWS = "windows";
	
	/** Number of items to show in the Windows menu history. */
	static final int HISTORY_MAX = 4;
	
	/** The windows list dialog. */
	private WindowsDialog windowsDialog;

	/** List of the actions for the registered windows. */
	private Vector mWindows;

	/**
	 * Default constructor.
	 */
	WindowsAction(
		)
	{
		super();
		mWindows = new Vector();
		setText(Bundle.getInstance().getString("Action.WindowsText"));
	}

	/**
	 * Handles action events from components.
	 *
	 * @param event
	 *            The source event.
	 */
	public void actionPerformed(
		ActionEvent event
		)
	{
		if (windowsDialog == null)
		{
			windowsDialog = new WindowsDialog();
		}

		windowsDialog.show();
		windowsDialog.requestFocus();
	}

	/**
	 * Adds the component to the menu and returns the component.
	 * 
	 * @param menu
	 *            The menu to which to add the component.
	 */
	public Component[] add(
		ConfigurationMenu menu
		) 
	{
		int count = 0;
		
		// A separator is added only when the menu already has items. The returned array is then
		// [separator, item], or just [item].
		if (menu.getItemCount() > 0)
		{
			++count;
			menu.addSeparator();
		}

		Component[] result = new Component[1 + count];
		
		if (count > 0)
		{
			// The last component is the separator added just above.
			result[0] = menu.getMenuComponent(menu.getMenuComponentCount( 
				) - 1);
		}
		
		result[count] = createComponent(menu);
		menu.add(result[count]);
		
		notifyWindowsChanged();

		return result;
	}

	/**
	 * Returns the window action for the given window.
	 * 
	 * @param window
	 *            The window whose action to get.
	 * @return The requested window action. Null if not found.
	 */
	private WindowAction findWindowAction(
		Window window
		)
	{
		WindowAction result = null;
		
		int size = mWindows.size();
		int ii;

		for (ii = 0; ii < size; ++ii)
		{
			WindowAction windowAction = (WindowAction)mWindows.get(ii);
			
			if (windowAction.getWindow() == window)
			{
				result = windowAction;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Notifies the listeners that the list of windows has changed. Also 
	 * refreshes the window list dialog, if it exists.
	 */
	private void notifyWindowsChanged(
		)
	{
		firePropertyChange(WINDOWS, Boolean.FALSE, Boolean.TRUE);

		if (windowsDialog != null)
		{
			windowsDialog.refreshList();
		}
	}

	/**
	 * Registers a window with the windows menu.
	 * 
	 * @param window
	 *            The window to register.
	 */
	public void registerWindow(
		Window window
		)
	{
		if (window == null)
		{
			throw new NullPointerException("window");
		}
		
		// Registering a window that is already registered does nothing and fires no change.
		if (findWindowAction(window) == null)
		{
			WindowAction windowAction = new WindowAction(window);
			mWindows.add(windowAction);
			notifyWindowsChanged();
		}
	}

	/**
	 * Returns a string representation of this object.
	 *
	 * @return A string representation of this object.
	 */
	public String toString(
		)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("WindowsAction@");
		sb.append(Integer.toHexString(hashCode()));
		sb.append("[");
		sb.append(super.toString());
		sb.append(",mWindows=");
		sb.append(mWindows);
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Unregisters a window from the windows menu.
	 * 
	 * @param window
	 *            The window to unregister.
	 */
	public void unregisterWindow(
		Window window
		)
	{
		if (window == null)
		{
			throw new NullPointerException("window");
		}
		
		WindowAction windowAction = findWindowAction(window);
		
		if (windowAction != null)
		{
			// Clearing the window first removes this action as its listener, so the removed window
			// sends no further events here.
			windowAction.setWindow(null);
			mWindows.remove(windowAction);
			notifyWindowsChanged();
		}
	}

	/**
	 * Updates the entry for the given window.
	 * 
	 * @param window
	 *            The window to update.
	 */
	public void updateWindow(
		Window window
		)
	{
		if (window == null)
		{
			throw new NullPointerException("window");
		}
		
		WindowAction windowAction = findWindowAction(window);
		
		if (windowAction != null)
		{
			windowAction.update();
			notifyWindowsChanged();
		}
	}

	/**
	 * Updates the passed-in component, usually a menu component.
	 * 
	 * @param component
	 *            The component to update.
	 * @param event
	 *            The changed property event.
	 */
	public void updateComponent(
		Component component,
		PropertyChangeEvent event
		)
	{
		super.updateComponent(component, event);
		
		String property = event.getPropertyName();
		event.getNewValue();
		
		// A null property name is the PropertyChangeEvent convention for "all properties changed".
		// Only menu items inside a ConfigurationMenu popup are rebuilt.
		if ((property == null || property.equals(WINDOWS)) && component 
			instanceof JMenuItem)
		{
			JMenuItem item = (JMenuItem)component;
			
			if (item.getParent() instanceof JPopupMenu)
			{
				JPopupMenu popupMenu = (JPopupMenu)item.getParent();
				
				if (popupMenu != null && popupMenu.getInvoker() 
					instanceof ConfigurationMenu)
				{
					ConfigurationMenu menu = (ConfigurationMenu)popupMenu
						.getInvoker();
					int itemCount = menu.getMenuComponentCount();
					int end = -1;
					int start = -1;
					int ii;
					
					// Finds the item itself, then walks back to the nearest separator. The entries
					// between them form the history section, which is rebuilt on every change. For
					// example, with a separator at 3 and the item at 6, end is 4, two removals at
					// index 4 drop the old entries, and the new ones are inserted from 4, ahead of
					// the item.
					for (ii = (itemCount - 1); ii >= 0; --ii)
					{
						if (menu.getMenuComponent(ii) == item)
						{
							start = ii;
							break;
						}
					}
					
					if (start >= 0)
					{
						for (ii = (start - 1); ii >= 0; --ii)
						{
							if (menu.getMenuComponent(ii) instanceof 
								JPopupMenu.Separator)
							{
								end = ii + 1;
								break;
							}
						}
					}

					// With no separator above the item, everything before it counts as history and
					// is removed.
					if (end < 0)
					{
						end = 0;
					}

					if (start >= 0)
					{
						for (ii = start; ii > end; --ii)
						{
							menu.remove(end);
						}

						int ww;
						// At most HISTORY_MAX entries are considered. ConfigurationFrame windows
						// are skipped within that count, so fewer may be shown.
						int wSize = Math.min(mWindows.size(), HISTORY_MAX);
						
						for (ww = 0; ww < wSize; ++ww)
						{
							WindowAction windowAction = (WindowAction)mWindows
								.get(ww);
							
							if (!(windowAction.getWindow( 
								) instanceof ConfigurationFrame))
							{
								menu.insert(windowAction, end++);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Corresponding window action.
	 */
	private class WindowAction
		extends ConfigurationAction
		implements WindowListener
	{
		Window mWindow;
		
		/**
		 * Creates a new Action used to bring the given window to the front
		 * when clicked.
		 * 
		 * @param window
		 *            The corresponding window.
		 */
		public WindowAction(
			Window window
			)
		{
			super();
			setType(CHECK_TYPE);
			setWindow(window);
		}
		
		/**
		 * Shows and focuses the corresponding window.
		 *
		 * @param event
		 *            The source event.
		 */
		public void actionPerformed(
			ActionEvent event
			)
		{
			super.actionPerformed(event);
			
			if (mWindow != null)
			{
				mWindow.show();
				mWindow.requestFocus();
			}
		}

		/**
		 * Returns the corresponding window.
		 * 
		 * @return The corresponding window.
		 */
		Window getWindow(
			) 
		{
			return mWindow;
		}

		/**
		 * Sets the corresponding window.
		 * 
		 * @param window
		 *            The window to set.
		 */
		void setWindow(
			Window window
			) 
		{
			// Re-setting the same window is a no-op, so the listener is never added twice.
			if (mWindow != window)
			{
				if (mWindow != null)
				{
					mWindow.removeWindowListener(this);
				}
				
				mWindow = window;
				
				if (mWindow != null)
				{
					mWindow.addWindowListener(this);
				}
				
				update();
			}
		}

		/**
		 * Returns a string representation of this object.
		 *
		 * @return A string representation of this object.
		 */
		public String toString(
			)
		{
			return getText();
		}

		/**
		 * Updates the label for this menu item.
		 */
		public void update(
			)
		{
			String text = null;

			if (mWindow != null)
			{
				if (mWindow instanceof Dialog)
				{
					text = ((Dialog)mWindow).getTitle();
				}
				else if (mWindow instanceof Frame)
				{
					text = ((Frame)mWindow).getTitle();
				}
				else
				{
					// Windows that are neither Dialog nor Frame have no title, so they are
					// labelled by hash code.
					text = "Window " + Integer.toHexString(mWindow.hashCode());
				}
			}
			
			setText(text);
		}

		/**
		 * Marks this window as the active window and moves it to the head of 
		 * the list.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowActivated(
			WindowEvent event
			) 
		{
			setSelected(true);
			
			// Moving the activated window to the front keeps mWindows in most-recently-activated
			// order, which the menu history relies on.
			if (mWindows.firstElement() != this)
			{
				mWindows.remove(this);
				mWindows.add(0, this);
				notifyWindowsChanged();
			}
		}

		/**
		 * Unregisters the window.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowClosed(
			WindowEvent event
			)
		{
			// Unregistering calls setWindow(null), which detaches this listener from the closed
			// window.
			unregisterWindow(mWindow);
		}

		/**
		 * No-op.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowClosing(
			WindowEvent event
			)
		{
		}

		/**
		 * Marks this window as no longer selected.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowDeactivated(
			WindowEvent event
			) 
		{
			setSelected(false);
		}

		/**
		 * No-op.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowDeiconified(
			WindowEvent event
			)
		{
			// Nothing to do.
		}

		/**
		 * No-op.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowIconified(
			WindowEvent event
			)
		{
			// Nothing to do.
		}

		/**
		 * No-op.
		 * 
		 * @param event
		 *            The source event.
		 */
		public void windowOpened(
			WindowEvent event
			)
		{
			// Nothing to do.
		}
	}

	/**
	 * Implements a list of windows that can be brought up front.
	 */
	private class WindowsDialog
		extends JFrame
	{
		/** Activate button. */
		private JButton activateButton;
		
		/** Close button. */
		private JButton closeButton;
		
		/** Close all button. */
		private JButton closeAllButton;
		
		/** Components list. */
		private JList windowList;

		/** Listener for this frame. */
		private Inner listener;

		/** Sorted snapshot of the window actions shown in the list. */
		private Object[] windowArray;

		/**
		 * Creates a new windows frame.
		 */
		public WindowsDialog(
			)
		{
			super();

			listener = new Inner();

			final Bundle bundle = Bundle.getInstance();
			final ConfigurationManager manager = ConfigurationManager
				.getInstance();
			Object[] args = { manager.getTitle() };

			setTitle(MessageFormat.format(bundle.getString(
				"WindowsDialog.Title"), args));
			// With more than one service the generic default icon is used; otherwise the manager's
			// own icon.
			setIconImage(manager.getServices().size( 
				) > 1 ? bundle.getIcon("ConfigurationManager.DefaultIcon"
				).getImage() : manager.getIcon().getImage());

			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(
					WindowEvent event
					)
				{
					// Disposing and clearing the outer reference makes the next actionPerformed
					// build a fresh dialog. The nulled fields make refreshList, enableButtons and
					// the button handler do nothing if they are called afterwards.
					WindowsDialog.this.setVisible(false);
					
					WindowsDialog.this.dispose();
					windowsDialog = null;
					activateButton = null;
					closeButton = null;
					closeAllButton = null;
					windowList = null;
					windowArray = null;
				}
			});

			ConfigurationPanel contentPane = new ConfigurationPanel();
			contentPane.setLayout(new BorderLayout());
			windowList = new JList();
			windowList.addListSelectionListener(listener);
			windowList.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(
					final MouseEvent event
					)
				{
					if (event.getClickCount() == 2)
					{
						final int index = windowList.locationToIndex(event
							.getPoint());

						if (index != -1)
						{
							final WindowAction windowAction = (WindowAction)windowList
								.getModel().getElementAt(index);
							// A null event is passed, so WindowAction.actionPerformed and its
							// superclass receive null.
							windowAction.actionPerformed(null);
						}
					}
				}
			});
			contentPane.add(new JScrollPane(windowList), BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			contentPane.add(buttonPanel, BorderLayout.EAST);

			GridBagConstraints constraints = new GridBagConstraints();

			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridheight = 1;
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = new Insets(2, 8, 2, 2);
			constraints.ipadx = 2;
			constraints.ipady = 2;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			activateButton = new JButton();
			activateButton.addActionListener(listener);
			activateButton.setText(bundle.getString(
				"WindowsDialog.ActivateText"));
			activateButton.setToolTipText(bundle.getString(
				"WindowsDialog.ActivateTip"));
			buttonPanel.add(activateButton, constraints);

			// Row 1 is left empty, and the weighted blank label in row 2 pushes the close buttons
			// to the bottom, away from Activate.
			constraints.gridy = 2;
			constraints.weighty = 1.0;
			buttonPanel.add(new JLabel(), constraints);
			closeButton = new JButton();
			closeButton.addActionListener(listener);
			closeButton.setText(bundle.getString("WindowsDialog.CloseText"));
			closeButton.setToolTipText(bundle.getString(
				"WindowsDialog.CloseTip"));
			constraints.gridy = 3;
			constraints.weighty = 0.0;
			buttonPanel.add(closeButton, constraints);

			closeAllButton = new JButton();
			closeAllButton.addActionListener(listener);
			closeAllButton.setText(bundle.getString("WindowsDialog.CloseAllText"
				));
			closeAllButton.setToolTipText(bundle.getString(
				"WindowsDialog.CloseAllTip"));
			constraints.gridy = 4;
			buttonPanel.add(closeAllButton, constraints);

			setContentPane(contentPane);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int width = 400;
			int height = 300;

			// Centres the 400x300 frame on the screen. For example, on a 1920x1080 screen it sits
			// at (760, 390).
			setLocation((screenSize.width - width) / 2, (screenSize.height - 
				height) / 2);
			setSize(width, height);

			refreshList();
			enableButtons();
		}

		/**
		 * Updates the enabled state for the buttons.
		 */
		public void enableButtons(
			) 
		{
			if (windowList != null)
			{
				if (activateButton != null)
				{
					activateButton.setEnabled(windowList.getSelectedIndex( 
						) != -1);
				}

				if (closeButton != null)
				{
					closeButton.setEnabled(windowList.getSelectedIndex( 
						) != -1);
				}

				if (closeAllButton != null)
				{
					closeAllButton.setEnabled(windowList.getModel().getSize( 
						) > 0);
				}
			}
		}

		/**
		 * Refreshes the list of labels in the list from the window actions.
		 */
		private void refreshList(
			)
		{
			if (windowList != null)
			{
				// windowArray is the sorted snapshot shown in the list, so a selected list index
				// maps straight into it.
				windowArray = mWindows.toArray();
				Arrays.sort(windowArray, listener);
				windowList.setListData(windowArray);
				enableButtons();
			}
		}

		/**
		 * Returns a string representation of this object.
		 *
		 * @return A string representation of this object.
		 */
		public String toString(
			)
		{
			StringBuffer sb = new StringBuffer();

			sb.append("WindowsAction$WindowsDialog@");
			sb.append(Integer.toHexString(hashCode()));
			sb.append("[");
			sb.append(",mArray=");
			sb.append(windowArray);
			sb.append(",mCompList=");
			sb.append(windowList != null ? "@" + Integer.toHexString(windowList
				.hashCode()) : null);
			sb.append("]");

			return sb.toString();
		}

		/**
		 * Handles list selection and button events, and orders window
		 * actions by their text.
		 */
		class Inner
			implements ActionListener, ListSelectionListener, Comparator
		{
			/**
			 * Compares two objects.
			 * 
			 * @param object1
			 *            The first object to compare.
			 * @param object2
			 *            The second object to compare.
			 * @return The comparison result.
			 */
			public int compare(
				Object object1,
				Object object2
				) 
			{
				int result = 0;
				WindowAction windowAction1 = (WindowAction)object1;
				String text1 = null;

				if (windowAction1 != null)
				{
					text1 = windowAction1.getText();
				}

				WindowAction windowAction2 = (WindowAction)object2;
				String text2 = null;

				if (windowAction2 != null)
				{
					text2 = windowAction2.getText();
				}

				// Actions with null text sort before all titled ones.
				if (text1 == null && text2 == null)
				{
					result = 0;
				}
				else if (text1 == null)
				{
					result = -1;
				}
				else if (text2 == null)
				{
					result = 1;
				}
				else
				{
					result = text1.compareTo(text2);
				}

				return result;
			}

			/**
			 * Always returns FALSE.
			 * 
			 * @param object
			 *            The object with which to compare.
			 * @return FALSE.
			 */
			public boolean equals(
				Object object
				)
			{
				boolean result = false;

				return result;
			}

			/**
			 * Handles list selection events.
			 * 
			 * @param event
			 *            The list selection event.
			 */
			public void valueChanged(
				ListSelectionEvent event
				)
			{
				enableButtons();
			}

			/**
			 * Handles action events for the buttons.
			 *
			 * @param event
			 *            The source event.
			 */
			public void actionPerformed(
				ActionEvent event
				)
			{
				if (windowList != null)
				{
					Object source = event.getSource();

					if (source == activateButton)
					{
						int index = windowList.getSelectedIndex();

						if (index != -1)
						{
							// The index refers to windowArray, which stays in step with the list
							// because both are set together in refreshList.
							WindowAction windowAction = (WindowAction)windowArray[
								index];
							windowAction.actionPerformed(null);
						}
					}
					else if (source == closeButton)
					{
						int index = windowList.getSelectedIndex();

						if (index != -1)
						{
							WindowAction windowAction = (WindowAction)windowArray[
								index];
							
							if (windowAction.mWindow != null)
							{
								// This only posts a close request; the window's own close handling
								// decides whether it actually closes.
								windowAction.mWindow.dispatchEvent(
									new WindowEvent(windowAction.mWindow,
									WindowEvent.WINDOW_CLOSING));
							}
						}
					}
					else if (source == closeAllButton)
					{
						// Closing a window can unregister it and refresh the list, which replaces
						// windowArray, so the actions are copied first and the loop does not
						// depend on that array.
						Vector list = new Vector();
						int ii;
						
						for (ii = 0; ii < windowArray.length; ++ii)
						{
							list.add(windowArray[ii]);
						}
						
						while (!list.isEmpty())
						{
							WindowAction windowAction = (WindowAction)list
								.remove(0);
							
							if (windowAction.mWindow != null)
							{
								windowAction.mWindow.dispatchEvent(
									new WindowEvent(windowAction.mWindow,
									WindowEvent.WINDOW_CLOSING));
							}
						}
					}
				}
			}
		}
	}
}
