/**
 * Command of a {@link MoreThemesCommand} that, when triggered, refreshes the items
 * of the associated {@link ListBox} and the screen of its owner.
 */
final class NavigateCommand extends Command {
    
    private final MoreThemesCommand owner;
    private final ListBox targetList;

    /**
     * Constructor.
     * 
     * @param aOwner the {@code MoreThemesCommand}
     * @param aLabel the command label
     * @param aIcon the command icon
     * @param aTargetList the {@code ListBox} whose items are refreshed when
     * this command is triggered
     */
    NavigateCommand(final MoreThemesCommand aOwner, 
                    final String aLabel, 
                    final Image aIcon, 
                    final ListBox aTargetList)
    {
        super(aLabel, aIcon);
        owner = aOwner;
        targetList = aTargetList;
    }
    
    /**
     * The list's items must support Refreshable, or the cast fails; they are refreshed before the
     * owner's screen, so the screen redraws with new data.
     */
    public final void actionPerformed(final ActionEvent event) 
    {
        ((Refreshable)targetList.getItems()).refresh();
        MoreThemesCommand.getScreen(owner).refresh();
    }

}
