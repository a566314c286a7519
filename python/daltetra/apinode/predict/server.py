"""Scores a saved model for a prediction endpoint (PythonPredictionKernel).

The first request names the model folder; each later request holds the records to score.
"""
import time
import traceback

from daltetra.apinode.predict.engine import Model
from daltetra.kernel_link import Link


def main():
    link = Link()
    start = link.read()
    if start is None:
        return
    try:
        model = Model(start["modelFolder"])
    except Exception as e:
        traceback.print_exc()
        link.send({"ok": False, "reason": "Failed to load model: %s: %s" % (type(e).__name__, e)})
        return
    link.send({"ok": True})

    def handle(request):
        before = time.perf_counter()
        resp = model.predict(request["records"], request.get("explanations"))
        resp["execTimeUS"] = int((time.perf_counter() - before) * 1e6)
        return resp

    link.serve(handle)


if __name__ == "__main__":
    main()
