"""Stand-in for mlflow.pyfunc.

load_model reads the MLmodel file of a model folder (written as JSON, which YAML readers accept
too), puts the flavor's "code" folder on sys.path, imports its loader_module and calls its
_load_pyfunc with the path of the flavor's "data"; predict hands the input on to what that returns.
The input is the columns of the rows to score, as a dict of column name to list of values.
"""
import importlib
import json
import os
import sys


class PyFuncModel(object):
    def __init__(self, impl):
        self._impl = impl

    def predict(self, data):
        return self._impl.predict(data)


def load_model(model_uri):
    with open(os.path.join(model_uri, "MLmodel")) as f:
        flavor = json.load(f)["flavors"]["python_function"]
    if flavor.get("code"):
        sys.path.insert(0, os.path.join(model_uri, flavor["code"]))
    loader = importlib.import_module(flavor["loader_module"])
    return PyFuncModel(loader._load_pyfunc(os.path.join(model_uri, flavor.get("data", ""))))
