/*
 * Import state for one model: on top of the shared task state, it keeps the target ModelInRepo,
 * the ModelReaderSettings passed in as copiedSettings, and a flag telling whether those settings
 * changed.
 */
package ixledex.assetrepo;

import com.ixledex.model.reader.ModelReaderSettings;

public class ModelImport extends AssetImportExport
    {
    ModelInRepo modelInRepo;
    final ModelReaderSettings settingsInRepo;
    boolean settingsChanged;



    ModelImport(ModelReaderSettings copiedSettings)
        {
        this.settingsChanged = false;
        this.settingsInRepo = copiedSettings;
        }
	
	public final boolean isSettingsChanged()
		{
		return settingsChanged;
		}

    public final ModelInRepo getModelInRepo()
        {
        return modelInRepo;
        }
    }
