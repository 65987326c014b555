package com.dalvefen.dataio.deepmd;

import com.scigress.SCIGRESSPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents DeePMD training configuration parameters saved in "training_config.json" file
 * workDir - the directory where the configuration file is saved
 * trainingDir - the directory containing training/validation data for DeePMD training
 * 
 */
public class DeePMDTrainingConfig {
    /// The name of a configuration file of the training process
    public static final String CONFIG_NAME = "training_config.json";
    /// The name of the output file containing trained model of the potential
    public static final String TRAINED_MODEL = "frozen_model.pb";
    /// The name of the output file of the DeePMD training process containing details of the loss (error)
    public static final String LCURVE = "lcurve.out";
    /// The name of the output file of the DeePMD training process containing log messages
    public static final String TRAINING_OUT = "out.json";
    /// The CAChe user folder from the preferences
    public static final File RECENT_FOLDER = new File(SCIGRESSPreferences.getCACheUserPath());

    /**
     * Holds the parsed configuration; setters change it in place and nothing reaches disk until
     * save is called.
     */
    private JSONObject jsonObject;

    /**
     * Private; instances come only from load or create.
     */
    private DeePMDTrainingConfig(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Overwrites training_config.json in the given folder with the JSON indented by 4 spaces.
     */
    public void save(File workDirectory) throws IOException {
        File workFile = new File(workDirectory, CONFIG_NAME);
        try (FileWriter file = new FileWriter(workFile)) {
            file.write(toString());
            file.flush();
        }
    }

    @Override
    public String toString(){
        return jsonObject.toString(4);
    }

    /**
     * Requires training.training_data.systems to exist, otherwise getJSONObject or getJSONArray
     * throws. Any existing systems are replaced by this one directory.
     */
    public void setTrainingData(String trainingDir) {
        JSONObject trainingObject = jsonObject.getJSONObject("training");
        JSONObject trainingDataObject = trainingObject.getJSONObject("training_data");
        JSONArray systemsArray = trainingDataObject.getJSONArray("systems");
        systemsArray.clear();
        systemsArray.put(trainingDir);
    }


    public void setValidationData(String validationDir) {
        JSONObject trainingObject = jsonObject.getJSONObject("training");
        JSONObject validationDataObject = trainingObject.getJSONObject("validation_data");
        JSONArray systemsArray = validationDataObject.getJSONArray("systems");
        systemsArray.clear();
        systemsArray.put(validationDir);
    }

    /**
     * @param chemicalSymbols elements to be set in the "type_map" field
     * @return true if the type map in configuration was changed
     */
    public boolean setTypeMap(List<String> chemicalSymbols) {
        JSONObject modelObject = jsonObject.getJSONObject("model");
        JSONArray typeMapArray = modelObject.getJSONArray("type_map");
        Set<String> existingSymbols = new HashSet<>();
        typeMapArray.forEach(item -> existingSymbols.add(item.toString()));
        // Compared as sets, so order and duplicates are ignored: ["O","H"] against ["H","O"] is
        // unchanged and returns false. When it differs, the list is written in the given order.
        boolean different = !existingSymbols.equals(new HashSet<>(chemicalSymbols));
        if (different) {
            typeMapArray.clear();
            chemicalSymbols.forEach(typeMapArray::put);
        }
        return different;
    }

    public String getTypeMapString() {
        JSONObject modelObject = jsonObject.getJSONObject("model");
        JSONArray typeMapArray = modelObject.getJSONArray("type_map");
        StringBuffer typeMapBuffer = new StringBuffer();
        for (int i = 0; i < typeMapArray.length(); i++) {
            if (i > 0) {
                typeMapBuffer.append(", ");
            }
            // For example ["O","H"] gives "O, H"; a non-string item makes getString throw.
            typeMapBuffer.append(typeMapArray.getString(i));
        }
        return typeMapBuffer.toString();
    }

    /**
     * The first folder holding the file wins. Returns null if none does. Lines are joined with
     * '\n', so CRLF endings become LF.
     */
    public static String loadText(File... sourceFolders) throws IOException {
        for (File sourceFolder : sourceFolders) {
            File sourceFile = new File(sourceFolder, DeePMDTrainingConfig.CONFIG_NAME);
            if (!sourceFile.exists()) {
                continue;
            }
            StringBuilder jsonContent = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(sourceFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    jsonContent.append(line);
                    jsonContent.append('\n');
                }
            }
            return jsonContent.toString();
        }
        return null;
    }


    /**
     * Throws if the file is missing or its text is not a JSON object.
     */
    public static DeePMDTrainingConfig load(File configFile) throws IOException {
        StringBuilder jsonContent = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                jsonContent.append(line);
                jsonContent.append('\n');
            }
        }
        String jsonText = jsonContent.toString();
        return new DeePMDTrainingConfig(new JSONObject(jsonText));
    }

    public static DeePMDTrainingConfig create(String jsonText) {
        JSONObject jsonObject = new JSONObject(jsonText);
        return new DeePMDTrainingConfig(jsonObject);
    }

}
