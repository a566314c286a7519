"""Stand-in for the Python scoring engine of saved models.

It reads the plain model format of README (model.json in the model folder) and scores linear
regression, softmax classification, causal effect and drift forecast models, as the Java stand-in
com.daltetra.scoring.builders.Build does.
"""
import datetime
import json
import math
import os


class Model(object):
    def __init__(self, model_folder):
        with open(os.path.join(model_folder, "model.json")) as f:
            self.model = json.load(f)
        kind = self.model["predictionType"]
        # a causal model scores its effect as a regression
        self.prediction_type = "REGRESSION" if kind == "CAUSAL" else kind

    def score(self, record, explain):
        """The result of one record, or None when a feature is missing or not a number."""
        features = self.model["features"]
        try:
            x = [float(record[f]) for f in features]
        except (KeyError, TypeError, ValueError):
            return None
        ret = {}
        if self.prediction_type == "CLASSIFICATION":
            classes = self.model["classes"]
            scores = [linear(b, w, x) for b, w in zip(self.model["intercept"], self.model["coefficients"])]
            top = max(scores)
            exps = [math.exp(s - top) for s in scores]
            best = scores.index(top)
            ret["prediction"] = str(classes[best])
            ret["probas"] = {str(c): e / sum(exps) for c, e in zip(classes, exps)}
            weights = self.model["coefficients"][best]
        else:
            weights = self.model["coefficients"]
            ret["prediction"] = linear(self.model["intercept"], weights, x)
        if explain:
            ret["explanations"] = {f: w * v for f, w, v in zip(features, weights, x)}
        return ret

    def forecast(self, rows):
        """Drift forecast of the rows, oldest first: see Build.forecast."""
        time_var, target_var = self.model["timeVariable"], self.model["targetVariable"]
        n = len(rows)
        first, last = float(rows[0][target_var]), float(rows[-1][target_var])
        slope = (last - first) / (n - 1) if n > 1 else 0.0
        last_time = datetime.date.fromisoformat(rows[-1][time_var])
        step = (last_time - datetime.date.fromisoformat(rows[-2][time_var])).days if n > 1 else 1
        return [{"time": (last_time + datetime.timedelta(days=h * step)).isoformat(), "forecast": last + h * slope}
                for h in range(1, self.model["horizon"] + 1)]

    def predict(self, records, explanations):
        """The kernel reply for the records of a request."""
        if self.prediction_type == "FORECAST":
            return {"predictionType": "FORECAST", "results": self.forecast(records)}
        explain = bool(explanations and explanations.get("enabled"))
        return {"predictionType": self.prediction_type, "results": [self.score(r, explain) for r in records]}


def linear(intercept, weights, x):
    return intercept + sum(w * v for w, v in zip(weights, x))
