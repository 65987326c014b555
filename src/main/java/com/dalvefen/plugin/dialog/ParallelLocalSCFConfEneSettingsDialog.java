/*
 * Builds a modal settings dialog for LocalSCF conformer energy jobs, backed by a
 * ParallelLocalSCFSettingsBean read from the given settings file. createTabs assembles two tabs.
 * The General tab has a job combo whose selection flips a CardLayout deck, a semiempirical method
 * combo, and a COSMO solvent checkbox that enables or disables two spinners. The Options tab holds
 * the similarity threshold, energy range, maximum conformer count, precise convergence and extra
 * keyword inputs. Every control takes its starting value from a bean getter, and the OK listener
 * runs populateBean, writes the bean and disposes the dialog.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextField;
import com.dalvefen.plugin.settings.SelectableBorder;
import com.dalvefen.plugin.settings.SettingsCheckBox;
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
 * Dialog for editing LocalSCF conformer energy calculation settings.
 */
public class ParallelLocalSCFConfEneSettingsDialog extends SettingsDialog {
    private static final long serialVersionUID = 6510363215051719735L;
    /**
     * Loaded once in the constructor and shared by both tab builders and the OK listener. It must
     * be assigned before populateDialog runs, because both builders call its getters while
     * creating controls.
     */
    private ParallelLocalSCFSettingsBean settingsBean;

    /**
     * Constructor for creating dialog to edit LocalSCF conformer energy settings.
     *
     * @param settingsFile the settings file to open
     * @throws IOException if the settings file cannot be read
     */
    public ParallelLocalSCFConfEneSettingsDialog(File settingsFile) throws IOException {
        super(CACheApplication.getApplication(), ResourceManager.getResource("LOCALSCF_SETTINGS"), true);

        this.settingsBean = new ParallelLocalSCFSettingsBean(settingsFile);
        setSize(450, 400);
        setResizable(false);
        setModal(true);

        // Replaces the inherited onOK listener. The order is fixed: populateBean runs first, then
        // write saves whatever the bean holds at that moment, and only then is the dialog
        // disposed.
        onOK = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                populateBean();
                settingsBean.write();
                ParallelLocalSCFConfEneSettingsDialog.this.dispose();
            }
        };

        // Runs only after settingsBean and onOK are set, so anything initDialog sets up can
        // already see both.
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
        // Manual launcher only; the path is relative, so it resolves against the process working
        // directory.
        File settingsFile = new File("data/ProcedureLibrary/Procedures/UV_MO-G-AM1_INDOS_Tab/MO-G-AM1_Geo.set");

        if (settingsFile.exists()) {
            try {
                // Tries the Windows look and feel. Any failure is swallowed and Swing keeps its
                // default look.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            }

            // Opens a ParallelLocalSCFSettingsDialog on the same file and makes it visible.
            JDialog dialog = new ParallelLocalSCFSettingsDialog(settingsFile);
            dialog.setVisible(true);
        } else {
            // A missing file stops the launcher with a CACheException that names the path.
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
        // Tabs appear as General, then Options. Each builder call makes fresh controls seeded from
        // the bean's current values.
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
     * Generates panel containing job, method, and solvent options.
     *
     * @return job, method, and solvent options
     */
    private JPanel generateGeneralTab() {
        Dimension spinnerSize = new Dimension(60, 22);
        Dimension horizontalGap = new Dimension(5, 0);
        Dimension verticalGap = new Dimension(0, 3);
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


        // Only CONFENE is offered, so the combo holds one entry. Its initial selection comes from
        // the bean's job type.
        String[] jobTypes = new String[]{ParallelLocalSCFSettingsBean.CONFENE};

        final BetterComboBox jobCombo = new BetterComboBox(jobTypes, settingsBean.getJobType());

        // Cards are keyed by job-name strings, and only the SCF_ENERGY card is registered. The
        // 15-pixel left border indents the deck under the combo.
        final JPanel jobDeck = new JPanel(new CardLayout());
        jobDeck.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
        jobDeck.add(spOptions, ParallelLocalSCFSettingsBean.SCF_ENERGY);

        final CardLayout jobCardDealer = (CardLayout) jobDeck.getLayout();
        // CardLayout.show does nothing when no card carries the given name. In that case the first
        // card added, spOptions, stays visible.
        jobCardDealer.show(jobDeck, settingsBean.getJobType().toString());

        // itemStateChanged fires for both the deselected and the newly selected item. Because the
        // selection event comes after the deselection, the deck ends on the card for the current
        // choice.
        jobCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                String jobCard = (String) event.getItem();
                jobCardDealer.show(jobDeck, jobCard);
            }
        });

        JPanel calcType = new JPanel(new GridBagLayout());
        calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));

        // Row 0 holds the label in column 0 and the combo in column 1. The deck goes at (1,1),
        // under the combo, leaving column 0 empty on that row.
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

        // Four fixed parameter sets; the bean's method picks which one starts selected.
        String[] methodNames = new String[]{"AM1", "MNDO", "PM3", "PM5"};
        final BetterComboBox methodCombo = new BetterComboBox(methodNames, settingsBean.getMethod());

        final SettingsCheckBox useCosmo = new SettingsCheckBox("SIMULATE_SOLVENT_COSMO", settingsBean.getUseCosmo());
        final SettingsSpinner dielectricSpinner = new SettingsSpinner(this, settingsBean.getCosmoDielectric(), 1.0, 1e9, 0.1, ResourceManager.getResource("DIELECTRIC_CONST"));
        final SettingsSpinner radiusSpinner = new SettingsSpinner(this, settingsBean.getCosmoRadius(), 0.0, 10.0, 0.1, ResourceManager.getResource("EFFECTIVE_RADIUS"));
        // Both spinners are registered through the inherited addValidator.
        addValidator(dielectricSpinner);
        addValidator(radiusSpinner);
        // c2 is used only for the rigid spacer between the dielectric and radius groups.
        GridBagConstraints c2 = new GridBagConstraints();
        c2.insets = new Insets(8, 1, 8, 1);
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridx = -1;
        c2.gridy = 0;
        dielectricSpinner.setPreferredSize(spinnerSize);
        radiusSpinner.setPreferredSize(spinnerSize);

        JPanel cosmoOptions = new JPanel(new GridBagLayout());

        // A gridx of -1 is GridBagConstraints.RELATIVE. Each add therefore lands right after the
        // previous one in row 0, giving the order: label, spinner, gap, label, spinner, Å unit
        // label.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(8, 1, 8, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = -1;
        c.gridy = 0;

        cosmoOptions.add(new JLabel(ResourceManager.getResource("DIELECTRIC_CONST")), c);
        cosmoOptions.add(dielectricSpinner, c);
        cosmoOptions.add(Box.createRigidArea(horizontalGap), c2);
        cosmoOptions.add(new JLabel(ResourceManager.getResource("EFFECTIVE_RADIUS")), c);
        cosmoOptions.add(radiusSpinner, c);
        cosmoOptions.add(new JLabel(" \u00c5"), c);

        final Box cosmo = Box.createVerticalBox();
        cosmo.setBorder(new SelectableBorder(useCosmo));

        // Left alignment lines the options row up with the checkbox inside the vertical Box.
        cosmoOptions.setAlignmentX(Component.LEFT_ALIGNMENT);

        cosmo.add(Box.createRigidArea(verticalGap));
        cosmo.add(useCosmo);
        cosmo.add(cosmoOptions);

        // The spinners start enabled only when COSMO starts checked. The listener below repeats
        // this on every click, so their state always follows the checkbox.
        dielectricSpinner.setEnabled(useCosmo.isSelected());
        radiusSpinner.setEnabled(useCosmo.isSelected());

        useCosmo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dielectricSpinner.setEnabled(useCosmo.isSelected());
                radiusSpinner.setEnabled(useCosmo.isSelected());
            }
        });

        JPanel methodType = new JPanel(new GridBagLayout());
        methodType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SEMIEMPIRICAL_METHOD")));

        // With gridx RELATIVE on row 0, the parameters label and the method combo sit side by
        // side. The rigid area after them is added with no constraints, so it gets default ones.
        GridBagConstraints c3 = new GridBagConstraints();
        c3.insets = new Insets(2, 2, 10, 2);
        c3.fill = GridBagConstraints.HORIZONTAL;
        c3.gridx = -1;
        c3.gridy = 0;
        methodType.add(new JLabel(ResourceManager.getResource("PARAMETERS")), c3);
        methodType.add(methodCombo, c3);
        methodType.add(Box.createRigidArea(horizontalGap));

        // With gridx 0 and gridy RELATIVE, the COSMO box moves to the row below. A gridwidth of 5
        // lets it span past the label and combo columns.
        c3.gridx = 0;
        c3.gridy = -1;
        c3.gridwidth = 5;
        methodType.add(cosmo, c3);

        JPanel generalTab = new JPanel(new GridBagLayout());

        GridBagConstraints c4 = new GridBagConstraints();
        c4.insets = new Insets(5, 5, 5, 5);
        c4.fill = GridBagConstraints.HORIZONTAL;
        c4.weightx = 1.0d;
        c4.gridx = 0;
        // gridx 0 with gridy RELATIVE stacks calculation type above method. A weightx of 1.0
        // stretches both panels across the tab.
        c4.gridy = -1;
        generalTab.add(calcType, c4);
        generalTab.add(methodType, c4);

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

        JLabel maxNumConformersLabel = new JLabel(" " + ResourceManager.getResource("MAX_NUM_CONFORMERS"));

        // Starts checked or unchecked according to the bean's precise-convergence flag.
        SettingsCheckBox precise = new SettingsCheckBox("PRECISE_CONVERGENCE", settingsBean.getDetailsPrecise());

        Box extraKeywords = Box.createHorizontalBox();
        extraKeywords.setBorder(BorderFactory.createEmptyBorder(10, 2, 2, 2));

        BetterTextField textFieldSP = new BetterTextField(settingsBean.getExtraKeyWords());
        textFieldSP.setPreferredSize(fieldSize);

        extraKeywords.add(new JLabel(ResourceManager.getResource("EXTRA_KEYWORDS") + ":"));
        extraKeywords.add(Box.createRigidArea(horizontalGap));
        extraKeywords.add(textFieldSP);

        JPanel miscOptions = new JPanel(new GridBagLayout());

        GridBagConstraints labels = new GridBagConstraints();
        GridBagConstraints wide = new GridBagConstraints();
        GridBagConstraints inputs = new GridBagConstraints();

        // All three fields start from bean getters and share one 50x20 preferred size.
        BetterTextField maxNumConformers = new BetterTextField(settingsBean.getDetailsMaxNumConformers());
        BetterTextField energyRange = new BetterTextField(settingsBean.getDetailsEnergyRange());
        BetterTextField similarityThreshold = new BetterTextField(settingsBean.getDetailsSimilarityThreshold());

        energyRange.setPreferredSize(fieldSize);
        similarityThreshold.setPreferredSize(fieldSize);
        maxNumConformers.setPreferredSize(fieldSize);

        JLabel energyRangeLabel = new JLabel(ResourceManager.getResource("PERCENT"));

        // labels, inputs and wide all use gridx 0 with gridy RELATIVE, so each component added
        // with them drops to a new row in column 0. They differ only in insets.
        labels.insets = new Insets(0, 2, 0, 30);
        labels.anchor = GridBagConstraints.LINE_START;
        labels.fill = GridBagConstraints.HORIZONTAL;
        labels.weightx = 1.0;
        labels.gridx = 0;
        labels.gridy = -1;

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
        d2.insets = new Insets(2, 0, -90, 90);
        d2.fill = GridBagConstraints.HORIZONTAL;
        d2.gridx = 10;
        d2.gridy = 0;

        GridBagConstraints d3 = new GridBagConstraints();
        d3.insets = new Insets(0, 2, -40, 0);
        d3.fill = GridBagConstraints.CENTER;
        d3.gridx = 10;
        d3.gridy = 0;

        GridBagConstraints d4 = new GridBagConstraints();
        d4.insets = new Insets(0, 0, -45, 90);
        d4.fill = GridBagConstraints.HORIZONTAL;
        d4.gridx = 10;
        d4.gridy = 0;

        GridBagConstraints d5 = new GridBagConstraints();
        d5.insets = new Insets(0, 0, 2, 90);
        d5.fill = GridBagConstraints.HORIZONTAL;
        d5.gridx = 10;
        d5.gridy = 0;


        // The similarity threshold, energy range and maximum-conformer fields, plus the percent
        // label, are all placed at the same cell (10,0). Only their differing insets keep them
        // apart, so changing one inset value can make these items overlap.
        miscOptions.add(new JLabel(" " + ResourceManager.getResource("SIMILARITY_THR")), labels);
        miscOptions.add(similarityThreshold, d5);
        miscOptions.add(new JLabel(" " + ResourceManager.getResource("ENERGY_RANGE")), inputs);
        miscOptions.add(energyRange, d4);
        miscOptions.add(energyRangeLabel, d3);
        miscOptions.add(maxNumConformers, d2);
        // This label is added after its field and uses wide, so it lands on its own column-0 row.
        // The precise checkbox and the extra keywords row then stack beneath it.
        miscOptions.add(maxNumConformersLabel, wide);
        miscOptions.add(precise, wide);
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
