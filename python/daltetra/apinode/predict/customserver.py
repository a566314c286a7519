"""Serves a custom Python prediction endpoint (CustomPythonPredictionKernel).

The first request names the model type, the user's code file and its resource folder. The code
file defines predict(features), called with the features of one item as a dict: it returns the
prediction (a number for a regression, a class for a classification), or None to leave the item
ignored by the model. For a classification, predict_proba(features), when defined, returns the
probability of each class. The resource folder is the global resource_folder of the code file.
"""
import os
import runpy

from daltetra.kernel_link import Link


def load_code(start):
    code_file = start.get("codeFilePath")
    if not code_file or not os.path.isfile(code_file):
        raise ValueError("Code file not found: %s" % code_file)
    code = runpy.run_path(code_file, init_globals={"resource_folder": start.get("resourceFolderPath")},
                          run_name="__dku_custom_model__")
    if not callable(code.get("predict")):
        raise ValueError("No predict function in %s" % os.path.basename(code_file))
    return code


def main():
    link = Link()
    start, code = link.start(load_code)
    if code is None:
        return
    classification = start.get("modelType") == "CLASSIFICATION"
    predict, predict_proba = code["predict"], code.get("predict_proba")

    def score(features):
        prediction = predict(features)
        if prediction is None:
            return None
        if not classification:
            return {"prediction": float(prediction)}
        ret = {"prediction": str(prediction)}
        if callable(predict_proba):
            ret["probas"] = {str(c): float(p) for c, p in predict_proba(features).items()}
        return ret

    def handle(request):
        results = [score(r) for r in request["obj"]["records"]]
        return {"predictionType": "CLASSIFICATION" if classification else "REGRESSION", "results": results}

    link.serve(handle)


if __name__ == "__main__":
    main()
