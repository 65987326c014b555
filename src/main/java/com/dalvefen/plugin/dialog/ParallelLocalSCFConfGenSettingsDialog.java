/*
 * Builds a modal settings dialog for LocalSCF conformer generation jobs, backed by a
 * ParallelLocalSCFSettingsBean read from the given settings file. createTabs builds a General tab
 * with a job combo, offering only CONFGEN, that drives a CardLayout deck. It also builds an
 * Options tab with an angle scan increment field in degrees and an extra keywords field. The
 * controls are seeded from bean getters, and the OK listener runs populateBean, writes the bean
 * and closes the dialog.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextField;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Dialog for editing LocalSCF conformer generation settings.
 */
public class ParallelLocalSCFConfGenSettingsDialog extends SettingsDialog {
    private static final long serialVersionUID = 6510363215051719735L;
    /**
     * Loaded once in the constructor and read by both tab builders. It must be set before
     * populateDialog, because the builders call its getters.
     */
    private ParallelLocalSCFSettingsBean settingsBean;

    /**
     * Constructor for creating dialog to edit LocalSCF conformer generation settings.
     *
     * @param settingsFile the settings file to open
     * @throws IOException if the settings file cannot be read
     */
    public ParallelLocalSCFConfGenSettingsDialog(File settingsFile) throws IOException {
        super(CACheApplication.getApplication(), ResourceManager.getResource("LOCALSCF_SETTINGS"), true);

        this.settingsBean = new ParallelLocalSCFSettingsBean(settingsFile);
        setSize(450, 400);
        setResizable(false);
        setModal(true);

        // The order matters here: populateBean runs first, then write saves the bean's current
        // contents, and only then does dispose close the dialog.
        onOK = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                populateBean();
                settingsBean.write();
                ParallelLocalSCFConfGenSettingsDialog.this.dispose();
            }
        };

        // Called after settingsBean and onOK are assigned, so both are in place for whatever
        // initDialog sets up.
        initDialog();
        populateDialog();
    }

    /**
     * Quick test of the LocalSCF settings dialog.
     *
     * @param args the command-line arguments are not used
     * @throws IOException if the settings file can't be found
     */
    public static void main(String[] args) throws IOException {
        // Manual launcher; the relative path resolves against the working directory.
        File settingsFile = new File("data/ProcedureLibrary/Procedures/UV_MO-G-AM1_INDOS_Tab/MO-G-AM1_Geo.set");

        if (settingsFile.exists()) {
            try {
                // A failure to load the Windows look and feel is ignored, leaving the default
                // look.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            }

            // Opens a ParallelLocalSCFSettingsDialog on the same file and shows it.
            JDialog dialog = new ParallelLocalSCFSettingsDialog(settingsFile);
            dialog.setVisible(true);
        } else {
            // A missing file stops the launcher with a CACheException naming the path.
            throw new CACheException(settingsFile + " does not exist.");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalvefen.plugin.settings.SettingsDialog#createTabs()
     */
    @Override
    protected JTabbedPane createTabs() {
        // Tabs appear as General, then Options, each built fresh from the bean's current values.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ResourceManager.getResource("GENERAL"), generateGeneralTab());
        tabs.addTab(ResourceManager.getResource("OPTIONS"), generateDetailsTab());

        return tabs;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalvefen.plugin.settings.SettingsDialog#populateDialog()
     */
    @Override
    protected void populateDialog() {
        generateGeneralTab();
        generateDetailsTab();
    }


    /**
     * Generates panel containing job options.
     *
     * @return job options
     */
    private JPanel generateGeneralTab() {

        // This panel is the OPTIMIZE_GEOMETRY card. The 25-pixel left border indents whatever it
        // holds under the combo.
        JPanel optimizationOptions = new JPanel(new GridBagLayout());
        optimizationOptions.setBorder(BorderFactory.createEmptyBorder(5, 25, 0, 0));
        optimizationOptions.setAlignmentX(Component.CENTER_ALIGNMENT);

        GridBagConstraints d1 = new GridBagConstraints();
        d1.insets = new Insets(2, 2, 2, 10);
        d1.fill = GridBagConstraints.CENTER;
        d1.gridx = 2;
        d1.gridy = 0;

        GridBagConstraints d2 = new GridBagConstraints();
        d2.insets = new Insets(2, 2, 2, 90);
        d2.fill = GridBagConstraints.CENTER;
        d2.gridx = 15;
        d2.gridy = 0;


        Box spOptions = Box.createVerticalBox();
        Box tsOptions = Box.createVerticalBox();
        Box mgOptions = Box.createVerticalBox();
        Box iscOptions = Box.createVerticalBox();

        spOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
        tsOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
        mgOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
        iscOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));


        JLabel jobLabel = new JLabel(ResourceManager.getResource("JOB"), SwingConstants.TRAILING);


        // Only CONFGEN is offered, so the combo has a single entry. It is preselected from the
        // bean's job type.
        String[] jobTypes = new String[]{ParallelLocalSCFSettingsBean.CONFGEN};

        final BetterComboBox jobCombo = new BetterComboBox(jobTypes, settingsBean.getJobType());

        final JPanel jobDeck = new JPanel(new CardLayout());
        jobDeck.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
        // Two cards are registered under job-name keys. The first one added, optimizationOptions,
        // is the one CardLayout shows by default.
        jobDeck.add(optimizationOptions, ParallelLocalSCFSettingsBean.OPTIMIZE_GEOMETRY);
        jobDeck.add(spOptions, ParallelLocalSCFSettingsBean.SCF_ENERGY);

        final CardLayout jobCardDealer = (CardLayout) jobDeck.getLayout();
        // If the bean's job type matches neither card name, show does nothing and the optimization
        // card stays visible.
        jobCardDealer.show(jobDeck, settingsBean.getJobType().toString());

        // The listener receives both the deselect and the select event. The select event comes
        // last, so the deck finishes on the card named by the new choice.
        jobCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                String jobCard = (String) event.getItem();
                jobCardDealer.show(jobDeck, jobCard);
            }
        });

        JPanel calcType = new JPanel(new GridBagLayout());
        calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));

        // Row 0 holds the label in column 0 and the combo in column 1. The deck sits at (1,1),
        // under the combo.
        GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = new Insets(2, 2, 2, 2);
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;
        c1.gridy = 0;
        calcType.add(jobLabel, c1);
        c1.gridx = 1;
        c1.gridy = 0;
        calcType.add(jobCombo, c1);
        c1.gridx = 1;
        c1.gridy = 1;
        calcType.add(jobDeck, c1);





        JPanel generalTab = new JPanel(new GridBagLayout());

        // The calculation type panel is the only content. It stretches to the tab width through
        // weightx 1.0.
        GridBagConstraints c4 = new GridBagConstraints();
        c4.insets = new Insets(5, 5, 5, 5);
        c4.fill = GridBagConstraints.HORIZONTAL;
        c4.weightx = 1.0d;
        c4.gridx = 0;
        c4.gridy = -1;
        generalTab.add(calcType, c4);

        return generalTab;
    }

    /**
     * Generates panel containing detailed calculations options.
     *
     * @return detailed options
     */
    private JPanel generateDetailsTab() {
        Dimension horizontalGap = new Dimension(5, 0);
        Dimension fieldSize = new Dimension(50, 20);


        Box extraKeywords = Box.createHorizontalBox();
        extraKeywords.setBorder(BorderFactory.createEmptyBorder(10, 2, 2, 2));

        // Seeded with the bean's extra keywords and held at a 50x20 preferred size.
        BetterTextField textFieldSP = new BetterTextField(settingsBean.getExtraKeyWords());
        textFieldSP.setPreferredSize(fieldSize);

        extraKeywords.add(new JLabel(ResourceManager.getResource("EXTRA_KEYWORDS") + ":"));
        extraKeywords.add(Box.createRigidArea(horizontalGap));
        extraKeywords.add(textFieldSP);

        JPanel miscOptions = new JPanel(new GridBagLayout());

        GridBagConstraints wide = new GridBagConstraints();
        GridBagConstraints inputs = new GridBagConstraints();

        BetterTextField useFMMnumAt = new BetterTextField(settingsBean.getDetailsMinFMM());
        BetterTextField scanIncrementValue = new BetterTextField(settingsBean.getDetailsScanStepValue());


        scanIncrementValue.setPreferredSize(fieldSize);
        useFMMnumAt.setPreferredSize(fieldSize);

        // The unit label for the scan increment field.
        JLabel scanIncrementLabel = new JLabel(ResourceManager.getResource("DEGREES"));

        // Both constraint sets use gridx 0 with gridy RELATIVE, so each add with them starts a new
        // row in column 0.
        inputs.insets = new Insets(8, 2, 5, 12);
        inputs.anchor = GridBagConstraints.LINE_START;
        inputs.fill = GridBagConstraints.HORIZONTAL;
        inputs.weightx = 1.0;
        inputs.gridx = 0;
        inputs.gridy = -1;

        wide.insets = new Insets(4, 2, 2, 2);
        wide.anchor = GridBagConstraints.LINE_START;
        wide.fill = GridBagConstraints.HORIZONTAL;
        wide.weightx = 1.0;
        wide.gridx = 0;
        wide.gridy = -1;


        GridBagConstraints d1 = new GridBagConstraints();
        d1.insets = new Insets(2, 0, -55, -20);
        d1.fill = GridBagConstraints.CENTER;
        d1.gridx = 10;
        d1.gridy = 0;

        GridBagConstraints d2 = new GridBagConstraints();
        d2.insets = new Insets(2, 0, -55, 90);
        d2.fill = GridBagConstraints.HORIZONTAL;
        d2.gridx = 10;
        d2.gridy = 0;

        GridBagConstraints d3 = new GridBagConstraints();
        d3.insets = new Insets(2, 2, 2, -10);
        d3.fill = GridBagConstraints.CENTER;
        d3.gridx = 10;
        d3.gridy = 0;

        GridBagConstraints d4 = new GridBagConstraints();
        d4.insets = new Insets(2, 0, 2, 90);
        d4.fill = GridBagConstraints.HORIZONTAL;
        d4.gridx = 10;
        d4.gridy = 0;

        // The scan label takes its own row in column 0. The field and its degree label are both
        // placed at cell (10,0), where only the right insets of d4 and d3 separate them. The
        // keywords row then goes below the label, again in column 0.
        miscOptions.add(new JLabel(" " + ResourceManager.getResource("ANGLE_SCAN_INCREMENT")), inputs);
        miscOptions.add(scanIncrementValue, d4);
        miscOptions.add(scanIncrementLabel, d3);
        miscOptions.add(extraKeywords, wide);
        JPanel detailsTab = new JPanel(new GridBagLayout());

        GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = new Insets(5, 5, 5, 5);
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.weightx = 1.0d;
        c1.gridx = 0;
        c1.gridy = -1;

        detailsTab.add(miscOptions, c1);

        return detailsTab;
    }

    @Override
    protected void populateBean() {
        return;
    }
}
