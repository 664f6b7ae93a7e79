/*
 * Forwards MLCamera widget calls to the widget passed as the first argument. "setImageClassifier"
 * attaches a classifier to it, and the other two names start and stop detection. Any other method
 * name raises error 108.
 */
package com.solvavo.js.api;

import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;

import vision.classifier.ImageClassifier;
import vision.MLCameraWidget;

public final  class MLCameraLib extends JSLibrary{

    private String TAG="JSMLCameraLib";
    private String[] methodNames={"setImageClassifier","startDetection","stopDetection"};
    @Override
    public Object[] execute(final String s,  Object[] params) {

        // params must be non-null, with the widget at index 0; any other object there makes the
        // cast throw ClassCastException.
        switch (s.intern()){

            case "setImageClassifier":
                // A second argument that is missing or not an ImageClassifier raises error 101.
                if(params.length>1&& params[1] instanceof ImageClassifier){
                    ((MLCameraWidget) params[0]).setImageClassifier((ImageClassifier) params[1]);
                }else{
                    throw new LuaError(101,"Error", "Invalid type of value  passed to ImageClassifier param");
                }
                break;
            case "startDetection":
                ((MLCameraWidget) params[0]).startDetection();
                break;
            case "stopDetection":
                ((MLCameraWidget)params[0]).stopDetection();
                break;
            default:
                throw new LuaError("MLCamera widget has no such method", 108);
        }
        return null;
    }

    @Override
    public String[] getMethods() {
        return this.methodNames;
    }

    @Override
    public String getNameSpace() {
        return "voltmx.ui.ml.MLCamera";
    }
}
