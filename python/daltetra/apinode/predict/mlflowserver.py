"""Scores an MLflow model for a prediction endpoint (MLFlowPyfuncPredictionKernel).

The first request names the model folder, loaded with mlflow.pyfunc.load_model; each later request
holds the columns of the items, handed to the model's predict, and the output style that says how
to read what it returns.
"""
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
    _, model = link.start(lambda start: mlflow.pyfunc.load_model(start["modelFolder"]), "Failed to load MLflow model: ")
    if model is None:
        return

    def handle(request):
        prediction_type, results = to_results(model.predict(request["columns"]), request.get("mlFlowOutputStyle"))
        return {"predictionType": prediction_type, "results": results}

    link.serve(handle)

if __name__ == "__main__":
    main()
