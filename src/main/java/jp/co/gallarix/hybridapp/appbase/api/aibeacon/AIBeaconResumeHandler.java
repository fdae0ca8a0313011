package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * The hook an API spec runs whenever the activity resumes.
 */
public interface AIBeaconResumeHandler extends ApiClassSpec.OnActivityResume {
}
