/*
 * Bridges script calls to image classifiers. createInstance builds a float or quantized classifier
 * from a non-empty config table, choosing between them by its "modelType" value. execute then runs
 * "recognizeImage" or "releaseResource" on the classifier passed as the first argument, so an
 * instance must be created before either call.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Hashtable;

import vision.classifier.FloatImageClassifier;
import vision.classifier.ImageClassifier;
import vision.classifier.QuantizedImageClassifier;

public final class ImageClassifierLib extends JSLibrary {
    private String[] methodNames={"recognizeImage","releaseResource"};
    @Override
    public Object[] execute(final String s,  Object[] params) {
        ImageClassifier inst=null;
        // A missing, empty or null-first argument list leaves inst null, so the call is only
        // logged and returns null without running anything.
        if(params!=null && params.length!=0)

            inst=(ImageClassifier)params[0];
        if(inst==null){
            KonyApplication.getKonyLoggerInstance().log(1,"JSImageClassifierLib","KonyImageClassifier object is null ");
            return  null;
        }
        // Names other than the two cases match nothing and fall through to return null.
        switch (s.intern()){

            case "recognizeImage":
                // The second argument must be a RawBytes holding the image; anything else raises
                // error 100.
                if(params.length>1&& params[1]!=null && params[1] instanceof RawBytes){
                    inst.recognizeImage((RawBytes)params[1]);
                }else{
                    throw new LuaError(100,"Error", "insufficient/null/invalid param is passed to recognizeImage api");
                }
                break;
            case "releaseResource":
                inst.releaseResource();
                break;
        }
        return null;

    }


    @Override
    public String[] getMethods() {
        return this.methodNames;
    }

    @Override
    public String getNameSpace() {
        return null;
    }

    @Override
    public Object createInstance( Object[] params,long widgetRef) {
        Object param;

        if(params==null ||params.length==0){
            throw new LuaError(100,"Error", "Null/Empty parameters passed to kony.ml.ImageClassifier()");
        }
        param=params[0];
        if(param==null){
            throw new LuaError(101,"Error", "config param of kony.ai.ImageClassifier() can't be null ");
        }
        // The config must be a LuaTable with at least one entry; an empty table or any other type
        // raises error 101.
        if(param instanceof LuaTable && ((LuaTable) param).map.size()>0){
            Hashtable hashtable=((LuaTable) param).map;
            // without a "modelType" key the float classifier is used
            int modelType = 0;
            Object modelTypeValue=hashtable.get("modelType");
            if(modelTypeValue!=null){
                // A null conversion result raises error 101; otherwise the value is truncated to
                // an int, so 1.0 gives 1 and 0.9 gives 0.
                param=CommonUtil.convertToType(modelTypeValue,1);
                if(param==null){
                    throw new LuaError(101,"Error", "Invalid type of value passed to \"modelType\" key ,expected Constant value");
                }
                modelType=((Double) param).intValue();
            }


            ImageClassifier inst=null;
            // A modelType of 0 gives the float classifier and 1 the quantized one; any other value
            // raises error 101.
            switch (modelType){
                case 0:
                     inst=new FloatImageClassifier(hashtable,widgetRef);
                    break;

                case 1:
                     inst=new QuantizedImageClassifier(hashtable,widgetRef);
                    break;
                default:
                    throw new LuaError(101,"Error", "Invalid value passed to \"modelType\" key");

            }
            return inst;
        }else{
            throw new LuaError(101,"Error", "Invalid type of argument passed to \"config\" param ,expected JSON object");
        }

    }

}
