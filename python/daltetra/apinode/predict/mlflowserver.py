"""Scores an MLflow model for a prediction endpoint (MLFlowPyfuncPredictionKernel).

The first request names the model folder, loaded with mlflow.pyfunc.load_model; each later request
holds the columns of the items, handed to the model's predict, and the output style that says how
to read what it returns.
"""
import time
import traceback

import mlflow.pyfunc

from daltetra.kernel_link import Link


def to_results(output, style):
    """The kernel reply for the model's output: one prediction, or one mapping of class to probability, per row."""
    output = list(output)
    if style == "PROBABILITIES":
        return "CLASSIFICATION", [None if p is None else {"prediction": str(max(p, key=p.get)),
                                                          "probas": {str(c): float(v) for c, v in p.items()}}
                                  for p in output]
    if all(isinstance(v, (int, float)) and not isinstance(v, bool) for v in output if v is not None):
        return "REGRESSION", [None if v is None else {"prediction": float(v)} for v in output]
    return "CLASSIFICATION", [None if v is None else {"prediction": str(v)} for v in output]


def main():
    link = Link()
    start = link.read()
    if start is None:
        return
    try:
        model = mlflow.pyfunc.load_model(start["modelFolder"])
    except Exception as e:
        traceback.print_exc()
        link.send({"ok": False, "reason": "Failed to load MLflow model: %s: %s" % (type(e).__name__, e)})
        return
    link.send({"ok": True})

    def handle(request):
        before = time.perf_counter()
        prediction_type, results = to_results(model.predict(request["columns"]), request.get("mlFlowOutputStyle"))
        return {"predictionType": prediction_type, "results": results,
                "execTimeUS": int((time.perf_counter() - before) * 1e6)}

    link.serve(handle)


if __name__ == "__main__":
    main()
