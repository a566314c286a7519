"""Scores a saved model for a prediction endpoint (PythonPredictionKernel).

The first request names the model folder; each later request holds the records to score.
"""
from daltetra.apinode.predict.engine import Model
from daltetra.kernel_link import Link


def main():
    link = Link()
    _, model = link.start(lambda start: Model(start["modelFolder"]), "Failed to load model: ")
    if model is not None:
        link.serve(lambda request: model.predict(request["records"], request.get("explanations")))

if __name__ == "__main__":
    main()
