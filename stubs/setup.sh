#!/bin/bash
# Installs and starts what the tests need on this machine. Safe to run twice.
set -e
cd "$(dirname "$0")"
