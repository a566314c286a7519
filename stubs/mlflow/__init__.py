"""Stand-in for the mlflow package: only mlflow.pyfunc.load_model and the loaded model's predict,
which the API node's MLflow prediction kernel calls. See pyfunc.py."""
from . import pyfunc  # noqa: F401
